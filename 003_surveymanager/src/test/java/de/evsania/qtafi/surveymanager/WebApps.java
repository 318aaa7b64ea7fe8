package de.evsania.qtafi.surveymanager;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Duration;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Test helper: the manager (/admin) and the survey runtime (/qtafi) in one embedded Jetty,
 * and a headless Chromium that drives the manager as a user does.
 */
public final class WebApps {
	private static Server server;
	private static String base;

	private WebApps() {
	}

	/** Starts both web apps once per test run; returns the server's base URL. */
	public static synchronized String start() throws Exception {
		if (server == null) {
			if (Boolean.parseBoolean(System.getProperty("freshdb", "false"))) {
				// the manager makes its tables and the account admin/12345 on the first login
				try (Connection c = db(); java.sql.Statement st = c.createStatement()) {
					st.execute("DROP TABLE IF EXISTS `__accounts`, `__role`, `__accountroles`, `__projects`, "
							+ "`__projectassignment`, `__library`");
				}
			}
			server = new Server();
			ServerConnector connector = new ServerConnector(server);
			server.addConnector(connector);
			server.setHandler(new ContextHandlerCollection(webapp("/admin", "src/main/webapp"),
					webapp("/qtafi", "../002_qtafi4/src/main/webapp")));
			server.start();
			base = "http://localhost:" + connector.getLocalPort();
			// the first login makes the manager's tables, which the tests fill before they log in
			WebDriver driver = browser();
			try {
				login(driver, "admin", "12345");
				waiting(driver).until(d -> d.getCurrentUrl().endsWith("#home"));
			} finally {
				driver.quit();
			}
		}
		return base;
	}

	private static WebAppContext webapp(String path, String folder) {
		WebAppContext context = new WebAppContext(folder, path);
		context.setParentLoaderPriority(true);
		return context;
	}

	/** The folder of a project under the manager's projects folder (rootpath in WEB-INF/projects.properties). */
	public static java.nio.file.Path projectFolder(String project) throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream("src/main/webapp/WEB-INF/projects.properties")) {
			p.load(in);
		}
		return java.nio.file.Path.of(p.getProperty("rootpath"), project);
	}

	/** Removes a test project: its assignments, its row, its tables and its folder. */
	public static void removeProject(String project) throws Exception {
		try (Connection c = db()) {
			for (String sql : new String[] { "DELETE a FROM `__projectassignment` a JOIN `__projects` p ON a.projectid = p.id WHERE p.name = ?",
					"DELETE FROM `__projects` WHERE name = ?" }) {
				try (java.sql.PreparedStatement ps = c.prepareStatement(sql)) {
					ps.setString(1, project);
					ps.executeUpdate();
				}
			}
			try (java.sql.Statement st = c.createStatement()) {
				st.execute("DROP TABLE IF EXISTS `" + project + "`, `" + project + ".log`, `" + project + ".users`");
			}
		}
		org.apache.commons.io.FileUtils.deleteDirectory(projectFolder(project).toFile());
	}

	/** A database connection with the manager's settings (WEB-INF/db.properties). */
	public static Connection db() throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream("src/main/webapp/WEB-INF/db.properties")) {
			p.load(in);
		}
		return DriverManager.getConnection(p.getProperty("url"), p.getProperty("user"), p.getProperty("password"));
	}

	public static WebDriver browser() {
		ChromeOptions options = new ChromeOptions();
		options.setBinary("/usr/bin/chromium");
		options.addArguments("--headless=new", "--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage",
				"--disable-quic", "--no-first-run", "--disable-background-networking",
				"--disable-component-update", "--disable-sync", "--window-size=1400,1000");
		ChromeDriverService service = new ChromeDriverService.Builder()
				.usingDriverExecutable(new java.io.File("/usr/bin/chromedriver")).build();
		WebDriver driver = new ChromeDriver(service, options);
		driver.manage().timeouts().implicitlyWait(Duration.ofMillis(200));
		return driver;
	}

	public static WebDriverWait waiting(WebDriver driver) {
		return (WebDriverWait) new WebDriverWait(driver, Duration.ofSeconds(20))
				.ignoring(org.openqa.selenium.StaleElementReferenceException.class);
	}

	/** Waits for a visible element whose own text is the given one and returns it. */
	public static WebElement text(WebDriver driver, String text) {
		By by = By.xpath("//*[normalize-space(text())='" + text + "']");
		return waiting(driver).until(d -> d.findElements(by).stream().filter(WebElement::isDisplayed).findFirst().orElse(null));
	}

	/** Opens the manager's login page and logs in; the caller checks where it lands. */
	public static void login(WebDriver driver, String user, String password) throws Exception {
		login(driver, user, password, false);
	}

	/** The same, ticking "Remember me" first when asked. */
	public static void login(WebDriver driver, String user, String password, boolean rememberMe) throws Exception {
		driver.get(start() + "/admin/manager");
		waiting(driver).until(d -> d.findElements(By.cssSelector("input[type=password]")).size() > 0);
		driver.findElement(By.cssSelector("input[type=text]:not([readonly])")).sendKeys(user);
		driver.findElement(By.cssSelector("input[type=password]")).sendKeys(password);
		if (rememberMe)
			text(driver, "Remember me").click();
		text(driver, "Log in").click();
	}
}
