/*
 * Browser tests of the manager's data, PIN and log views, fed by respondents who answer through
 * the runtime over HTTP. Each test makes a fresh online project: the questionnaire is written to
 * the folder that rootpath in projects.properties names, and database rows assign the project to
 * admin. pins fills the project's users table, answer logs a respondent in and posts page 2, and
 * open then drives Chrome through the manager as admin. Database results are polled with until,
 * and files are read back through download. After each test the browser quits and the project is
 * removed if one was made.
 */
package de.evsania.qtafi.surveymanager;

import static de.evsania.qtafi.surveymanager.WebApps.login;
import static de.evsania.qtafi.surveymanager.WebApps.text;
import static de.evsania.qtafi.surveymanager.WebApps.waiting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedConditions;

/** Response data, respondents' PINs and the log, as the runtime writes them and the manager shows them. */
public class DataTest {
	static final String QML = "<qtafi xmlns:qtafi=\"urn:qtafi\"><codebook>"
			+ "<Page><children><LOGIN id=\"login\"><text>Your PIN</text></LOGIN></children></Page>"
			+ "<Page><children><CV id=\"q1\"><text>Coffee?</text><value key=\"1\">Yes</value><value key=\"2\">No</value>"
			+ "<variable name=\"q1\"/></CV><TE id=\"q3\"><text>Favourite</text><variable name=\"q3\"/></TE></children></Page>"
			+ "<Page><children><HL id=\"end\"><text>Thank you</text></HL></children></Page></codebook></qtafi>";

	private WebDriver driver;
	/**
	 * Stays null until project runs, which tells close whether there is anything to remove.
	 */
	private String project;
	private Path folder;

	@Before
	public void open() throws Exception {
		// Called before each test; its return value is the base URL that answer and the tests
		// build runtime links on.
		WebApps.start();
		driver = WebApps.browser();
	}

	@After
	public void close() throws Exception {
		driver.quit();
		if (project == null) {
			return;
		}
		WebApps.removeProject(project);
	}

	/** an online project of admin's with the questionnaire above, before admin logs in */
	private void project(String authentication) throws Exception {
		// "data" plus at most nine digits of nanoTime, so names stay short and differ from one run
		// to the next.
		project = "data" + System.nanoTime() % 1000000000L;
		Properties settings = new Properties();
		// A relative path, so the tests must run with the module directory as their working
		// directory.
		try (FileInputStream in = new FileInputStream("src/main/webapp/WEB-INF/projects.properties")) {
			settings.load(in);
		}
		folder = Files.createDirectories(Path.of(settings.getProperty("rootpath"), project));
		Files.writeString(folder.resolve("index.qml"), QML);
		// Status 1 makes the project online for one day from now, and the log setting is 'off'.
		update("INSERT INTO `__projects` (name, start, end, status, authentication, log) "
				+ "VALUES (?, NOW(), NOW() + INTERVAL 1 DAY, 1, ?, 'off')", project, authentication);
		// The assignment is made by joining on the names, so if no account named admin exists, no
		// row is inserted.
		update("INSERT INTO `__projectassignment` (projectid, accountid, roleid) SELECT p.id, a.id, 1 "
				+ "FROM `__projects` p, `__accounts` a WHERE p.name = ? AND a.name = 'admin'", project);
	}

	private void pins(String... pins) throws Exception {
		// n numbers the PINs from 0 in the order given, and the unique key makes a repeated PIN
		// fail the insert.
		update("CREATE TABLE `" + project + ".users` (n INT PRIMARY KEY, pin VARCHAR(100), info VARCHAR(200), UNIQUE(pin))");
		for (int n = 0; n < pins.length; n++) {
			update("INSERT INTO `" + project + ".users` (n, pin) VALUES (?, ?)", n, pins[n]);
		}
	}

	private static void update(String sql, Object... values) throws Exception {
		// Opens its own connection for each statement and binds the values in order to the 1-based
		// placeholders.
		try (Connection c = WebApps.db(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}

	private static String query(String sql, Object... values) throws Exception {
		try (Connection c = WebApps.db(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ResultSet rs = ps.executeQuery();
			// Gives the first column of the first row, or null when there are no rows.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** waits until the query gives the value */
	private void until(String value, String sql) {
		waiting(driver).until(d -> {
			try {
				return value.equals(query(sql));
			} catch (Exception e) {
				// The wait's lambda cannot throw checked exceptions, so a failing query is
				// rethrown unchecked and ends the wait.
				throw new IllegalStateException(e);
			}
		});
	}

	private static HttpResponse<String> send(HttpClient client, String url, String form) throws Exception {
		HttpRequest.Builder rq = HttpRequest.newBuilder(URI.create(url));
		// A null form sends a GET; otherwise the form is POSTed exactly as given, with no
		// encoding.
		if (form != null) {
			rq.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
		}
		return client.send(rq.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** a respondent logs in at the runtime with the PIN (by its survey link in URL mode), opens the questions and answers them */
	private void answer(String pin, String q1, String q3) throws Exception {
		// The builder's default redirect policy does not follow redirects, so the login's 302 and
		// its Location stay visible.
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		String index = WebApps.start() + "/qtafi/projects/" + project + "/index.qml";
		// The project's authentication decides the login: in URL mode the PIN alone is the query
		// string, otherwise __pin is posted to index.qml?login.
		boolean link = "URL".equals(query("SELECT authentication FROM `__projects` WHERE name = ?", project));
		HttpResponse<String> login = link ? send(client, index + "?" + pin, null) : send(client, index + "?login", "__pin=" + pin);
		assertEquals(302, login.statusCode());
		String session = URI.create(index).resolve(login.headers().firstValue("Location").get()).toString();
		assertTrue(send(client, session, null).body().contains("Favourite"));
		// Answers are sent unencoded, so q1 and q3 must already be URL-safe; "Thank you" shows
		// that page 3 was reached.
		assertTrue(send(client, session, "q1=" + q1 + "&q3=" + q3 + "&__page=2&__requestpage=3").body().contains("Thank you"));
	}

	/** logs in as admin and opens the project page, then the page its link leads to */
	private void open(String link) throws Exception {
		login(driver, "admin", "12345");
		text(driver, project).click();
		// Waits for the project page's heading before following its link, e.g. "data" leads to
		// /admin/manager#data.
		text(driver, "Project " + project);
		driver.findElement(By.cssSelector("a[href='/admin/manager#" + link + "']")).click();
	}

	private String download(String button, String file) throws Exception {
		Path dir = Files.createTempDirectory("download");
		((ChromeDriver) driver).executeCdpCommand("Browser.setDownloadBehavior",
				Map.of("behavior", "allow", "downloadPath", dir.toString()));
		text(driver, button).click();
		Path f = dir.resolve(file);
		waiting(driver).until(d -> Files.exists(f));
		String content = Files.readString(f);
		Files.delete(f);
		// The directory is deleted only after the file in it, because an empty directory is
		// required.
		Files.delete(dir);
		return content;
	}

	private void gone(String text) {
		// The text goes into an XPath literal in single quotes, so it must not contain a single
		// quote.
		waiting(driver).until(ExpectedConditions.invisibilityOfElementLocated(By.xpath("//*[normalize-space(text())='" + text + "']")));
	}

	@Test
	public void theDataViewListsTheAnswersInBothOrdersAndAColumnOpensItsFrequencies() throws Exception {
		project("PIN");
		pins("pin1", "pin2");
		answer("pin1", "1", "Espresso");
		answer("pin2", "2", "Tea");
		open("data");
		text(driver, "Espresso");
		text(driver, "Tea");
		// By default the __n column stands left of the answers.
		assertTrue(text(driver, "__n").getLocation().x < text(driver, "q1").getLocation().x);

		text(driver, "Order by questionnaire").click();
		waiting(driver).until(d -> text(d, "q1").getLocation().x < text(d, "__n").getLocation().x);
		text(driver, "Espresso");

		text(driver, "q1").click();
		text(driver, "Frequencies of q1");
		// Each of q1's two values was given by one of the two respondents, so each has 50.0
		// percent.
		text(driver, "50.0");
	}

	@Test
	public void theDataIsExportedAndTheAdministratorDeletesItAfterTheConfirmation() throws Exception {
		project("PIN");
		pins("pin1");
		answer("pin1", "1", "Espresso");
		open("data");
		text(driver, "Espresso");

		String csv = download("Export", "data.csv");
		// Header names are quoted and separated by semicolons, while the number __n = 1 is written
		// unquoted.
		assertTrue(csv, csv.startsWith("\"__n\";\"__pin\";\"__id\";"));
		assertTrue(csv, csv.contains("1;\"pin1\";") && csv.contains(";\"1\";\"Espresso\""));

		text(driver, "Delete all responses").click();
		text(driver, "Do you really want to delete all responses of this project?");
		text(driver, "Yes").click();
		gone("Espresso");
		// Deleting all responses drops the project's whole response table, not just its rows.
		assertEquals("0", query("SELECT count(*) FROM information_schema.tables WHERE table_schema = 'qtafi' AND table_name = ?", project));
	}

	@Test
	public void pinsAreCreatedImportedExportedWithTheirLinksAndDeleted() throws Exception {
		project("URL");
		open("users");
		text(driver, "Create PINs").click();
		// Create PINs makes 100 PINs, numbered 0 to 99.
		until("100", "SELECT count(*) FROM `" + project + ".users`");
		String first = query("SELECT pin FROM `" + project + ".users` WHERE n = 0");
		text(driver, first);

		Path file = Files.createTempFile("pins", ".csv");
		// Of four data lines, only imp1 and the quoted imp2 separated by a comma are expected to
		// be taken, giving 102 rows; the PIN with a space is not.
		Files.writeString(file, "pin;info\nimp1;x\n\"imp2\",y\nbad pin;z\n");
		driver.findElement(By.cssSelector("input[type=file]")).sendKeys(file.toString());
		until("102", "SELECT count(*) FROM `" + project + ".users`");
		Files.delete(file);
		// Imported PINs continue the numbering at 100, in the order of the file.
		assertEquals("imp1 imp2", query("SELECT GROUP_CONCAT(pin ORDER BY n SEPARATOR ' ') FROM `" + project + ".users` WHERE n >= 100"));

		String link = WebApps.start() + "/qtafi/projects/" + project + "/index.qml?";
		String csv = download("Export PINs", "users.csv");
		assertTrue(csv, csv.startsWith("\"PIN\";\"ANSWERED\";\"URL\"\n"));
		// Each exported row gives the PIN, whether it has answered, and its survey link, which is
		// index.qml? followed by the PIN.
		assertTrue(csv, csv.contains("\"" + first + "\";\"false\";\"" + link + first + "\""));
		assertTrue(csv, csv.contains("\"imp2\";\"false\";\"" + link + "imp2\""));

		text(driver, "Delete").click();
		gone(first);
		// Delete empties the users table but leaves it in place, since the count still runs.
		assertEquals("0", query("SELECT count(*) FROM `" + project + ".users`"));
	}

	/** the edited row was re-read with the user's number as the offset into the filtered list */
	@Test
	public void withTheFilterOnAnEditedInfoStaysOnItsRow() throws Exception {
		project("URL");
		// pina answers, so the filter leaves pinb first in the list, although its n is 1.
		pins("pina", "pinb", "pinc");
		answer("pina", "1", "Espresso");
		open("users");
		text(driver, "pina");
		text(driver, "Filter").click();
		gone("pina");

		// A click 200 pixels right of the PIN's text lands in its info cell and opens an input.
		new Actions(driver).moveToElement(text(driver, "pinb"), 200, 0).click().perform();
		waiting(driver).until(d -> "input".equals(d.switchTo().activeElement().getTagName()));
		driver.switchTo().activeElement().sendKeys("note");
		// The note must reach the row with n = 1, pinb's, and pinb's link must still be shown.
		until("note", "SELECT info FROM `" + project + ".users` WHERE n = 1");
		text(driver, WebApps.start() + "/qtafi/projects/" + project + "/index.qml?pinb");
	}

	@Test
	public void aPinMadeHereLogsARespondentInAndCountsInTheResponseRate() throws Exception {
		project("PIN");
		open("users");
		text(driver, "Create PINs").click();
		until("100", "SELECT count(*) FROM `" + project + ".users`");
		// The respondent with n = 42 answers with a PIN made by the manager.
		answer(query("SELECT pin FROM `" + project + ".users` WHERE n = 42"), "2", "Tea");

		text(driver, "Project " + project).click();
		text(driver, "100");
		// One answer out of 100 PINs gives the response rate of 1%.
		text(driver, "1%");
	}

	@Test
	public void theLogListsExportsAndDeletesTheRuntimesRequestsAndAFailedLogin() throws Exception {
		project("PIN");
		pins("pin1");
		// A client without a cookie manager, so this failed login starts no session.
		HttpClient client = HttpClient.newHttpClient();
		String index = WebApps.start() + "/qtafi/projects/" + project + "/index.qml";
		assertTrue(send(client, index + "?login", "__pin=wrongpin").body().contains("Wrong PIN"));
		answer("pin1", "1", "Espresso");
		// Counted after answer, so total holds every row the runtime logged, of which exactly one
		// is the failed login.
		int total = Integer.parseInt(query("SELECT count(*) FROM `" + project + ".log`"));
		assertEquals("1", query("SELECT count(*) FROM `" + project + ".log` WHERE incidenttype = 4"));

		open("log");
		String path = "/qtafi/projects/" + project + "/index.qml";
		text(driver, path);
		text(driver, "incidenttype").click();
		text(driver, "Frequencies of incidenttype");
		// The single failed login is 100 / total percent, formatted like the view, e.g. 8 rows
		// give "12.5" and 3 rows give "33.3".
		text(driver, new DecimalFormat("##.0").format(100.0 / total));
		text(driver, "Close").click();

		String csv = download("Export", "logdata.csv");
		// One header line plus one line for each log row.
		assertEquals(total + 1, csv.split("\n").length);
		// Splitting on the quoted separator makes index 7 the eighth column, which must be 4 in
		// the failed login's line.
		assertTrue(csv, csv.lines().anyMatch(l -> l.split("\";\"")[7].equals("4")));

		text(driver, "Delete log").click();
		gone(path);
		// Deleting the log drops the project's log table.
		assertEquals("0", query("SELECT count(*) FROM information_schema.tables WHERE table_schema = 'qtafi' AND table_name = ?", project + ".log"));
	}
}
