/*
 * Configures the RAP web application at startup. It sets page title, body and header HTML, and
 * switches to SWT compatibility mode. It registers the theme, the static script, style and font
 * resources, two service handlers, and the /manager entry point. It then builds a DBCP connection
 * pool from /WEB-INF/db.properties and publishes it as the application attribute "datasource". The
 * two HTML fragments are read from the classpath by readTextFromResource, so configuration fails
 * if either one is missing.
 */
package de.evsania.qtafi.surveymanager.rap;

import de.evsania.qtafi.surveymanager.util.DataDownloadService;
import de.evsania.qtafi.surveymanager.util.DblClickHandler;
import de.evsania.qtafi.surveymanager.util.FileResourceLoader;
import de.evsania.qtafi.surveymanager.util.Resources;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.dbcp2.BasicDataSource;
import org.eclipse.rap.rwt.application.Application;
import org.eclipse.rap.rwt.application.ApplicationConfiguration;

public class SurveyManagerConfiguration implements ApplicationConfiguration {
	@Override
	public void configure(final Application application) {
		// These properties reach only the /manager entry point, through the addEntryPoint call
		// below.
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("org.eclipse.rap.rwt.webclient.pageTitle", "Surveymanager");
		// readTextFromResource throws a RuntimeException on a missing or unreadable file, which
		// aborts the whole configure call.
		properties.put("org.eclipse.rap.rwt.webclient.bodyHtml", readTextFromResource("resources/body.html", "UTF-8"));
		properties.put("org.eclipse.rap.rwt.webclient.additionalHeaders", readTextFromResource("resources/head.html", "UTF-8"));

		// This mode lets UI code run blocking event loops, such as modal dialogs that wait for a
		// result.
		application.setOperationMode(Application.OperationMode.SWT_COMPATIBILITY);
		application.addStyleSheet("org.eclipse.rap.rwt.theme.Default", "theme/theme.css");

		application.addResource("resources/d3.min.js", new FileResourceLoader());
		application.addResource("resources/c3.min.js", new FileResourceLoader());
		application.addResource("resources/c3.css", new FileResourceLoader());
		application.addResource("resources/bootstrap.js", new FileResourceLoader());
		application.addResource("resources/bootstrap-datepicker.js", new FileResourceLoader());
		application.addResource("resources/jquery.js", new FileResourceLoader());
		application.addResource("resources/css/bootstrap.css", new FileResourceLoader());
		application.addResource("resources/css/bootstrap-datepicker.css", new FileResourceLoader());
		
		
		application.addResource("resources/fonts/glyphicons-halflings-regular.ttf", new FileResourceLoader());
		application.addResource("resources/fonts/glyphicons-halflings-regular.eot", new FileResourceLoader());
		application.addResource("resources/fonts/glyphicons-halflings-regular.svg", new FileResourceLoader());
		application.addResource("resources/fonts/glyphicons-halflings-regular.woff", new FileResourceLoader());
		
		// Clients reach each handler by its id string, and the one object from getInstance serves
		// requests for that id from every session.
		application.addServiceHandler("downloadDataService", DataDownloadService.getInstance());
		application.addServiceHandler("dblclick", DblClickHandler.getInstance());

		// register the UI entry point
		application.addEntryPoint("/manager", UIEntryPoint.class, properties);

		// configure the DB connection pool
		Properties p = new Properties();
		// If the file cannot be opened or read, the error is only printed and p stays empty or
		// only partly loaded, so the setters below may receive null values.
		try (InputStream in = new FileInputStream(Resources.ResolveFile("/WEB-INF/db.properties"))) {
			p.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// DBCP opens connections only when one is first requested, so bad settings surface at the
		// first getConnection, not here.
		BasicDataSource dataSource = new BasicDataSource();

		dataSource.setUrl(p.getProperty("url"));
		dataSource.setDriverClassName(p.getProperty("driver"));
		dataSource.setUsername(p.getProperty("user"));
		dataSource.setPassword(p.getProperty("password"));
		dataSource.setDefaultCatalog(p.getProperty("defaultCatalog"));
		// The key is optional; when it is absent, the pool keeps its default driver connection
		// properties.
		if (p.getProperty("connectionProperties") != null)
			dataSource.setConnectionProperties(p.getProperty("connectionProperties"));

		// Stored at application scope, so all sessions share this one pool under the name
		// "datasource".
		application.setAttribute("datasource", dataSource);
	}

	/**
	 * Reads a classpath resource relative to the class loader's root and returns its text. Each
	 * line is re-joined with '\n', so "a\r\nb" becomes "a\nb\n", and a trailing newline is always
	 * added.
	 */
	static private String readTextFromResource(String resourceName, String charset) {
		try {
			ClassLoader classLoader = SurveyManagerConfiguration.class.getClassLoader();
			InputStream inputStream = classLoader.getResourceAsStream(resourceName);

			if (inputStream == null) {
				// Treats a missing resource as a fatal configuration error.
				throw new RuntimeException("Resource not found: " + resourceName);
			}
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, charset));
				StringBuilder stringBuilder = new StringBuilder();
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					stringBuilder.append(line);
					stringBuilder.append('\n');
				}
				return stringBuilder.toString();
			} finally {
				// Closing the underlying stream in finally releases it even when reading fails
				// partway.
				inputStream.close();
			}
		} catch (IOException e) {
			// This also covers an unsupported charset name, which InputStreamReader reports as an
			// IOException; the message names the resource, and the original exception is not
			// attached.
			throw new RuntimeException("Failed to read text from resource: " + resourceName);
		}
	}
}
