package de.branolix.qtafi4;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web app of src/main/webapp at /qtafi in embedded Jetty on a random port, its classes from
 * the test class path, against the database of WEB-INF/qtafi.properties; plus the test projects
 * it serves, removed with their tables by stop().
 */
public class WebappHarness {

	static final Properties settings = new Properties();

	static {
		try (InputStream in = new FileInputStream("src/main/webapp/WEB-INF/qtafi.properties")) {
			settings.load(in);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** as the web app reads it: a system property before the file */
	static String setting(String key) {
		return System.getProperty(key, settings.getProperty(key));
	}

	final Server server;
	/** http://127.0.0.1:port/qtafi/projects/ */
	final String base;
	private final List<String> projects = new ArrayList<String>();

	/** overrideDescriptor: a web.xml read after WEB-INF/web.xml, or null */
	WebappHarness(String overrideDescriptor) throws Exception {
		// the manager's layout (SecurityManager)
		sql("CREATE TABLE IF NOT EXISTS `__projects` (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, name VARCHAR(100) NOT NULL, start DATETIME, end DATETIME, status INT, owner INT, authentication VARCHAR(50), log VARCHAR(20)) DEFAULT CHARSET=utf8");
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/qtafi");
		webapp.setThrowUnavailableOnStartupException(true);
		if (overrideDescriptor != null) {
			webapp.addOverrideDescriptor(overrideDescriptor);
		}
		server.setHandler(webapp);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/qtafi/projects/";
	}

	/** a new project folder holding index.qml, without a `__projects` row */
	String folder(String qml) throws Exception {
		String name = "test" + UUID.randomUUID().toString().substring(0, 8);
		projects.add(name);
		Files.createDirectories(dir(name));
		Files.writeString(dir(name).resolve("index.qml"), qml);
		return name;
	}

	/** a new project with its `__projects` row; status 1 is online, 0 offline (setup) */
	String project(String authentication, int status, String qml) throws Exception {
		String name = folder(qml);
		sql("INSERT INTO `__projects` (name, start, end, status, authentication, log) VALUES (?, NOW(), NOW() + INTERVAL 1 DAY, ?, ?, 'off')", name, status, authentication);
		return name;
	}

	/** PINs in `<project>.users`, as the manager makes them */
	void pins(String project, String... pins) throws Exception {
		sql("CREATE TABLE IF NOT EXISTS `" + project + ".users` (n INT PRIMARY KEY, pin VARCHAR(100), info VARCHAR(200), UNIQUE(pin))");
		for (int i = 0; i < pins.length; i++) {
			sql("INSERT INTO `" + project + ".users` (n, pin) VALUES (?, ?)", i + 1, pins[i]);
		}
	}

	static Path dir(String project) {
		return Paths.get(setting("projects.root"), project);
	}

	void stop() throws Exception {
		server.stop();
		for (String p : projects) {
			sql("DROP TABLE IF EXISTS `" + p + "`, `" + p + ".log`, `" + p + ".users`");
			sql("DELETE FROM `__projects` WHERE name=?", p);
			try (Stream<Path> files = Files.walk(dir(p))) {
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
	}

	static Connection db() throws SQLException {
		return DriverManager.getConnection(setting("db.url"), setting("db.user"), setting("db.password"));
	}

	static void sql(String sql, Object... values) throws SQLException {
		try (Connection con = db(); PreparedStatement pst = con.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				pst.setObject(i + 1, values[i]);
			}
			pst.execute();
		}
	}

	/** the first column of the first row, or null */
	static String query(String sql, Object... values) throws SQLException {
		try (Connection con = db(); PreparedStatement pst = con.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				pst.setObject(i + 1, values[i]);
			}
			ResultSet rs = pst.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
