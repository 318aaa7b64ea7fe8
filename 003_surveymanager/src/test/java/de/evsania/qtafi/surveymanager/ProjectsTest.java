/*
 * Browser tests for accounts, projects, the project page, its resources, snapshots and release
 * downloads, each checked against the database, the file system or HTTP responses as well as
 * against the page. The application starts once for the class. Every browser is opened through
 * browser() and every project or account name is recorded through project() or account(), so
 * cleanUp quits the browsers and deletes the rows even after a failure. Dialogs drawn over RAP
 * pages are found with top, last, button and hittable: each waits for the most recently drawn
 * visible match and, where needed, until a click can reach it.
 */
package de.evsania.qtafi.surveymanager;

import static de.evsania.qtafi.surveymanager.WebApps.text;
import static de.evsania.qtafi.surveymanager.WebApps.waiting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedConditions;

import de.evsania.qtafi.surveymanager.auth.SecurityManager;

/** Accounts, projects, the project page, its resources and the account page's releases, in the browser. */
public class ProjectsTest {
	/**
	 * Base URL returned by WebApps.start and shared by every test in the class.
	 */
	private static String base;
	/**
	 * JUnit makes a new instance for each test, so each test gets its own prefix: at a clock
	 * ending in 17654321 it is "projects7654321".
	 */
	private final String id = "projects" + System.currentTimeMillis() % 10000000;
	/**
	 * Every browser opened through browser(); cleanUp quits them all.
	 */
	private final List<WebDriver> drivers = new ArrayList<>();
	/**
	 * Names that cleanUp passes to WebApps.removeProject; project() adds them, and a test that
	 * creates a project through the page adds its name by hand.
	 */
	private final List<String> projects = new ArrayList<>();
	/**
	 * Account names only; the rows are inserted by the page or by sql, and cleanUp deletes their
	 * project assignments first and then the accounts.
	 */
	private final List<String> accounts = new ArrayList<>();
	/**
	 * The browser the helpers act on; it is null until admin() or a test assigns it.
	 */
	private WebDriver driver;

	@BeforeClass
	public static void tables() throws Exception {
		base = WebApps.start();
	}

	@After
	public void cleanUp() throws Exception {
		// Browsers are quit before any project or account is deleted.
		drivers.forEach(WebDriver::quit);
		for (String p : projects) {
			WebApps.removeProject(p);
		}
		for (String a : accounts) {
			sql("DELETE a FROM `__projectassignment` a JOIN `__accounts` c ON a.accountid = c.id WHERE c.name = ?", a);
			sql("DELETE FROM `__accounts` WHERE name = ?", a);
		}
	}

	@Test
	public void adminCreatesAnAccountAndEditsItAndTheAccountLogsIn() throws Exception {
		// The account is recorded before the page creates it, so cleanUp deletes it even if a
		// later step fails.
		String name = account(id + "a");
		admin("administration");
		top("Add account").click();
		top("Create account");
		last("input[type=text]:not([readonly])").sendKeys(name);
		// two different passwords: the error shows and the dialog stays open
		List<WebElement> fields = driver.findElements(By.cssSelector("input[type=password]"));
		fields.get(0).sendKeys("first1");
		fields.get(1).sendKeys("other2");
		button("OK").click();
		top("The two passwords do not match.");
		// Closing the error box must leave the Create account dialog open, with no row written.
		closeWith("OK");
		top("Create account");
		assertEquals("0", value("SELECT count(*) FROM `__accounts` WHERE name = ?", name));
		fields.forEach(WebElement::clear);
		passwords("first1");
		button("OK").click();

		// hittable waits until the fading cover of the closed dialog no longer catches the double
		// click that opens the account dialog.
		new Actions(driver).doubleClick(hittable(top(name))).perform();
		top("Account " + name);
		// The element after the Administrator label's parent is clicked to set the flag; the
		// database is then polled until administrator reads 1.
		driver.findElement(By.xpath("//*[normalize-space(text())='Administrator']/../following-sibling::div[1]")).click();
		passwords("second2");
		button("OK").click();
		waiting(driver).until(d -> value("SELECT administrator FROM `__accounts` WHERE name = ?", name).equals("1"));

		// A second browser logs in as the new account and must be able to open the administration
		// page.
		WebDriver other = browser();
		WebApps.login(other, name, "second2");
		waiting(other).until(ExpectedConditions.urlContains("#home"));
		other.get(base + "/admin/manager#administration");
		text(other, "Accounts");
	}

	@Test
	public void anAssignedProjectShowsOnTheAccountsHomeUntilTheAssignmentIsRemoved() throws Exception {
		String p = project(id + "p", 0, "OPEN"), a = account(id + "a");
		sql("INSERT INTO `__accounts` (name, password, status, administrator) VALUES (?, ?, 1, 0)", a,
				SecurityManager.passwordService.encryptPassword("secret5"));
		admin("administration");
		new Actions(driver).doubleClick(hittable(top(a))).perform();
		// Assigns p with the manager role in the account dialog; the new row is then found by its
		// role text.
		assign(p, "manager");
		WebElement row = hittable(top("manager"));

		WebDriver other = browser();
		WebApps.login(other, a, "secret5");
		waiting(other).until(ExpectedConditions.urlContains("#home"));
		text(other, p);

		WebElement remove = top("Remove"); // the row's remove button shows only an icon, the bin, in this column
		// A point 20 px right of the Remove header's left edge and 8 px below the row's top, e.g.
		// header at x=400 and row at y=300 give (420, 308). The script checks that a generated RAP
		// resource is drawn there before clicking by coordinates.
		int x = remove.getRect().getX() + 20, y = row.getRect().getY() + 8;
		assertTrue((Boolean) ((JavascriptExecutor) driver).executeScript(
				"return document.elementFromPoint(arguments[0], arguments[1]).outerHTML.includes('rwt-resources/generated/')", x, y));
		new Actions(driver).moveToLocation(x, y).click().perform();
		waiting(driver).until(ExpectedConditions.invisibilityOf(row));
		// The other browser reloads, waits for its Home heading and must no longer show the
		// project.
		other.navigate().refresh();
		waiting(other).until(d -> d.findElements(By.xpath("//i[normalize-space(text())='Home']")).size() > 0);
		assertTrue(other.findElements(By.xpath("//*[normalize-space(text())='" + p + "']")).isEmpty());
	}

	@Test
	public void adminCreatesAProjectSeesItsStatusAndItsFolderComesWithItsPage() throws Exception {
		// q holds an ampersand to check that the name is shown unescaped; p is made through the
		// page, so it is recorded by hand.
		String p = id + "p", q = project(id + "r&d", 0, "OPEN");
		projects.add(p);
		admin("administration");
		top("Create project").click();
		top("Project name");
		last("input[type=text]:not([readonly])").sendKeys(p);
		button("OK").click();
		new Actions(driver).doubleClick(hittable(top(p))).perform();
		text(driver, "Status: offline");
		closeWith("Cancel");
		// a name with an ampersand shows as it is, in the heading and in the link
		new Actions(driver).doubleClick(hittable(top(q))).perform();
		waiting(driver).until(d -> d.findElements(By.xpath("//span[text()='" + q + "']")).size() == 1);
		assertEquals(1, driver.findElements(By.cssSelector("a[href$='#project|" + q + "']")).size());
		closeWith("Cancel");

		// the administrator assigns the project to himself, then goes into it from its info dialog
		new Actions(driver).doubleClick(hittable(driver.findElement(By.xpath("//div[normalize-space(text())='admin']")))).perform();
		assign(p, "admin");
		assign(q, "admin");
		closeWith("Cancel");
		// the project page of a name with an ampersand comes up too
		new Actions(driver).doubleClick(hittable(top(q))).perform();
		top("Got into project").click();
		text(driver, "New questionnaire");
		driver.get(base + "/admin/manager#administration");
		new Actions(driver).doubleClick(hittable(top(p))).perform();
		top("Got into project").click();
		text(driver, "New questionnaire");
		// Entering p's project page leaves its folder under the rootpath setting.
		assertTrue(new File(setting("rootpath"), p).isDirectory());
	}

	@Test
	public void removingAProjectArchivesItsAnswersPinsAndFolderAndDropsItsTables() throws Exception {
		String p = project(id + "p", 1, "PIN");
		// two pictures whose bytes are no text, one of them in the last column
		sql("CREATE TABLE `" + p + "` (__pin VARCHAR(100), coffee VARCHAR(10), photo LONGBLOB, scan LONGBLOB)");
		// Their hex, FF002761 and FE5C62, is compared at the end after the dump has been replayed;
		// the values include a zero byte, a quote and a backslash that the dump has to carry
		// through.
		sql("INSERT INTO `" + p + "` VALUES (?, ?, ?, ?)", "pin5", "1", new byte[] { (byte) 0xff, 0, '\'', 'a' },
				new byte[] { (byte) 0xfe, '\\', 'b' });
		// The .log and .users tables must be dropped too, and the users row's pin must show up in
		// the archived users dump.
		sql("CREATE TABLE `" + p + ".log` (n INT)");
		sql("CREATE TABLE `" + p + ".users` (n INT PRIMARY KEY, pin VARCHAR(100), info VARCHAR(200), UNIQUE(pin))");
		sql("INSERT INTO `" + p + ".users` (n, pin) VALUES (1, ?)", "pin5");
		File folder = new File(setting("rootpath"), p);
		folder.mkdirs();
		Files.writeString(new File(folder, "index.qml").toPath(), "<qtafi/>");

		admin("administration");
		top(p).click();
		button("Remove project").click();
		waiting(driver).until(d -> value("SELECT count(*) FROM `__projects` WHERE name = ?", p).equals("0"));
		// Exactly one archive named after the project plus an underscore must appear in the archiv
		// directory.
		File[] zips = new File(setting("archiv")).listFiles((dir, n) -> n.startsWith(p + "_"));
		assertEquals(1, zips.length);
		String answers;
		try (ZipFile zip = new ZipFile(zips[0])) {
			String entries = zip.stream().map(e -> e.getName()).sorted().collect(Collectors.joining(" "));
			// Sorted by name the entries are dump_N.sql, index.qml and users_N.sql.
			assertTrue(entries, entries.matches("dump_\\d+\\.sql index\\.qml users_\\d+\\.sql"));
			String pins = new String(zip.getInputStream(zip.stream().filter(e -> e.getName().startsWith("users_"))
					.findFirst().get()).readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(pins, pins.contains("'pin5'"));
			answers = new String(zip.getInputStream(zip.stream().filter(e -> e.getName().startsWith("dump_"))
					.findFirst().get()).readAllBytes());
		} finally {
			zips[0].delete();
		}
		assertEquals("0", value("SELECT count(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'qtafi' "
				+ "AND TABLE_NAME IN (?, ?, ?)", p, p + ".log", p + ".users"));
		assertFalse(folder.exists());
		// the answers' dump brings the pictures back byte for byte
		for (String statement : answers.replaceAll("(?m)^--.*$", "").split(";\n")) {
			if (!statement.isBlank())
				sql(statement);
		}
		assertEquals("FF002761 FE5C62", value("SELECT CONCAT(HEX(photo), ' ', HEX(scan)) FROM `" + p + "`"));
	}

	@Test
	public void aManagerMakesQuestionnairesSwitchesAuthenticationAndPublishes() throws Exception {
		String p = project(id + "p", 0, "OPEN"), m = account(id + "m");
		sql("INSERT INTO `__accounts` (name, password, status, administrator) VALUES (?, ?, 1, 0)", m,
				SecurityManager.passwordService.encryptPassword("secret5"));
		sql("INSERT INTO `__projectassignment` (projectid, accountid, roleid) SELECT p.id, a.id, 2 FROM `__projects` p, "
				+ "`__accounts` a WHERE p.name = ? AND a.name = ?", p, m);
		driver = browser();
		WebApps.login(driver, m, "secret5");
		text(driver, p).click();
		text(driver, "Project " + p);
		// The first click makes the default questionnaire; the second opens a dialog where "Ge" is
		// typed into the language box and German is picked.
		top("New questionnaire").click();
		text(driver, "Default questionnaire");
		top("New questionnaire").click();
		top("Language:");
		last("input[readonly]").click();
		driver.switchTo().activeElement().sendKeys("Ge");
		top("German").click();
		button("OK").click();
		text(driver, "Questionnaire (Language: de)");
		// The example file is read relative to the working directory.
		Path folder = Path.of(setting("rootpath"), p), example = Path.of("../002_qtafi4/example/example/index.qml");
		// what the editor would write
		Files.copy(example, folder.resolve("index.qml"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Files.writeString(folder.resolve("index_de.qml"), Files.readString(example).replace("Coffee survey", "Kaffee"));

		// The last read-only input is the authentication box; the database is polled until it
		// reads PIN.
		hittable(last("input[readonly]")).click();
		top("PIN").click();
		waiting(driver).until(d -> value("SELECT authentication FROM `__projects` WHERE name = ?", p).equals("PIN"));
		String link = driver.findElement(By.cssSelector("a[href$='/qtafi/projects/" + p + "/']")).getAttribute("href");
		// While the project is unpublished the runtime answers with a preview page;
		// Accept-Language de gets the German file's text.
		assertTrue(get(link, "en").contains("class=\"preview\""));
		assertTrue(get(link, "de").contains("Kaffee"));

		button("Publish").click();
		waiting(driver).until(d -> value("SELECT status FROM `__projects` WHERE name = ?", p).equals("1"));
		String live = get(link, "en");
		// Once published the page shows the title and the __pin field, and no preview class.
		assertTrue(live.contains("Coffee survey") && live.contains("__pin") && !live.contains("class=\"preview\""));

		button("Unpublish").click();
		waiting(driver).until(d -> value("SELECT status FROM `__projects` WHERE name = ?", p).equals("0"));
		assertTrue(get(link, "en").contains("class=\"preview\""));
	}

	@Test
	public void theResourcesDialogUploadsListsDownloadsAndDeletesAFileTheRuntimeServes() throws Exception {
		String p = project(id + "p", 0, "OPEN");
		sql("INSERT INTO `__projectassignment` (projectid, accountid, roleid) SELECT p.id, a.id, 1 FROM `__projects` p, "
				+ "`__accounts` a WHERE p.name = ? AND a.name = 'admin'", p);
		Path upload = Files.createTempDirectory("upload").resolve("style5.css");
		Files.writeString(upload, "body { color: teal; }");
		admin("project|" + p);
		Path downloads = downloads();
		top("Resources").click();
		top("Upload file");
		// Sending the path to the file input uploads the file.
		driver.findElement(By.cssSelector("input[type=file]")).sendKeys(upload.toString());
		top("style5.css");
		String served = base + "/qtafi/projects/" + p + "/style5.css";
		// The runtime serves the uploaded file under /qtafi/projects/<project>/.
		assertEquals("body { color: teal; }", get(served, "en"));

		// The file is saved into the folder that downloads() set up for the browser.
		inRow("style5.css", "Download").click();
		Path got = downloads.resolve("style5.css");
		waiting(driver).until(d -> Files.exists(got));
		assertEquals("body { color: teal; }", Files.readString(got));

		// The row is captured before the removal so that its disappearance can be awaited.
		WebElement row = top("style5.css");
		inRow("style5.css", "Remove").click();
		waiting(driver).until(ExpectedConditions.invisibilityOf(row));
		assertFalse(Files.exists(Path.of(setting("rootpath"), p, "style5.css")));
		assertEquals(404, HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(served)).build(),
				HttpResponse.BodyHandlers.discarding()).statusCode());
	}

	@Test
	public void aSnapshotZipsTheAnswersDumpWithTheFolder() throws Exception {
		String p = project(id + "s", 1, "PIN");
		sql("INSERT INTO `__projectassignment` (projectid, accountid, roleid) SELECT id, 1, 1 FROM `__projects` WHERE name = ?", p);
		File folder = new File(setting("rootpath"), p);
		folder.mkdirs();
		Files.writeString(new File(folder, "index.qml").toPath(), "<qtafi/>");

		admin("project|" + p);
		// before any answer there is no table to dump: the ZIP holds the folder and the page goes on
		button("Snapshot").click();
		// Each snapshot ZIP is written into the project folder itself.
		waiting(driver).until(d -> folder.list((dir, n) -> n.startsWith("snapshot_")).length == 1);
		sql("CREATE TABLE `" + p + "` (__pin VARCHAR(100), coffee VARCHAR(10))");
		sql("INSERT INTO `" + p + "` VALUES (?, ?)", "pin7", "2");
		button("Snapshot").click();
		// After the second snapshot no dump_ file may remain in the folder; the dump exists only
		// inside the ZIP.
		waiting(driver).until(d -> folder.list((dir, n) -> n.startsWith("snapshot_")).length == 2
				&& folder.list((dir, n) -> n.startsWith("dump_")).length == 0);
		File[] snapshots = folder.listFiles((dir, n) -> n.startsWith("snapshot_"));
		// Sorted by name, with the earlier snapshot expected first; the later ZIP then holds the
		// earlier one as an entry because it lies in the folder.
		java.util.Arrays.sort(snapshots);
		try (ZipFile first = new ZipFile(snapshots[0]); ZipFile zip = new ZipFile(snapshots[1])) {
			assertEquals("index.qml", first.stream().map(e -> e.getName()).collect(Collectors.joining(" ")));
			String entries = zip.stream().map(e -> e.getName()).sorted().collect(Collectors.joining(" "));
			assertTrue(entries, entries.matches("dump_\\d+\\.sql index\\.qml snapshot_\\d+\\.zip"));
			// After sorting, the first entry name is the dump_ one.
			String dump = new String(zip.getInputStream(zip.getEntry(entries.split(" ")[0])).readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(dump, dump.contains("'pin7'"));
		}
	}

	@Test
	public void theAccountPageListsReleaseFoldersAndDownloadsTheirFiles() throws Exception {
		File release = new File(setting("releasedirectory"), id);
		release.mkdirs();
		try {
			Files.writeString(new File(release, "server.zip").toPath(), "server " + id);
			admin("account");
			Path downloads = downloads();
			text(driver, "Release " + id);
			top("Download server application").click();
			// The release's server.zip comes down as server_<id>.zip.
			Path got = downloads.resolve("server_" + id + ".zip");
			waiting(driver).until(d -> Files.exists(got));
			assertEquals("server " + id, Files.readString(got));
		} finally {
			// The release folder is deleted even when a check fails.
			FileUtils.deleteDirectory(release);
		}
	}

	// helpers

	private WebDriver browser() {
		WebDriver d = WebApps.browser();
		drivers.add(d);
		return d;
	}

	/**
	 * Opens a new recorded browser, logs in as admin, waits for home and then jumps straight to
	 * the given fragment.
	 */
	private void admin(String page) throws Exception {
		driver = browser();
		WebApps.login(driver, "admin", "12345");
		waiting(driver).until(ExpectedConditions.urlContains("#home"));
		driver.get(base + "/admin/manager#" + page);
	}

	/** The topmost (last made) visible element with this own text: a dialog's rather than the page's below. */
	private WebElement top(String text) {
		// The text goes into an XPath literal in single quotes, so it must not contain a single
		// quote itself.
		By by = By.xpath("//*[normalize-space(text())='" + text + "']");
		return waiting(driver).until(d -> {
			List<WebElement> shown = d.findElements(by).stream().filter(WebElement::isDisplayed).collect(Collectors.toList());
			// Returning null keeps the wait polling until a visible match appears.
			return shown.isEmpty() ? null : shown.get(shown.size() - 1);
		});
	}

	/** The element once a click on its middle reaches it: RAP fades a closed dialog's cover out. */
	private WebElement hittable(WebElement e) {
		// If a cover still lies over the element, elementFromPoint returns the cover, contains is
		// false and the wait goes on.
		waiting(driver).until(d -> (Boolean) ((JavascriptExecutor) d).executeScript("var r = arguments[0].getBoundingClientRect();"
				+ " return arguments[0].contains(document.elementFromPoint(r.x + r.width / 2, r.y + r.height / 2));", e));
		return e;
	}

	/** A push button once it is enabled (RAP shows a pointer over enabled ones only). */
	private WebElement button(String text) {
		return waiting(driver).until(d -> {
			WebElement e = top(text);
			// The cursor is read from the parent of the text element.
			return "pointer".equals(e.findElement(By.xpath("..")).getCssValue("cursor")) ? e : null;
		});
	}

	private WebElement last(String css) {
		return waiting(driver).until(d -> {
			List<WebElement> shown = d.findElements(By.cssSelector(css)).stream().filter(WebElement::isDisplayed)
					.collect(Collectors.toList());
			return shown.isEmpty() ? null : shown.get(shown.size() - 1);
		});
	}

	/**
	 * Types into every password field shown, so a password and its confirmation get the same
	 * value.
	 */
	private void passwords(String password) {
		for (WebElement input : driver.findElements(By.cssSelector("input[type=password]")))
			input.sendKeys(password);
	}

	private void closeWith(String button) {
		WebElement b = top(button);
		b.click();
		// Waits until the clicked button is gone, so the next lookup cannot find the closing
		// dialog.
		waiting(driver).until(ExpectedConditions.invisibilityOf(b));
	}

	/** Assigns a project with a role in the account dialog, and waits until the assignment dialog is gone. */
	private void assign(String project, String role) {
		top("Assign project").click();
		// The Project label is kept so that its disappearance marks the dialog as closed; the last
		// read-only input is the role box.
		WebElement label = top("Project");
		top(project).click();
		last("input[readonly]").click();
		top(role).click();
		button("OK").click();
		waiting(driver).until(ExpectedConditions.invisibilityOf(label));
	}

	/** The button with this text in the table row showing the given name. */
	private WebElement inRow(String name, String button) {
		WebElement row = top(name);
		// Matches buttons whose vertical middle lies within 8 px of the row's middle, e.g. a row
		// at y=200 with height 24 gives 212, and a button at 205 with height 20 gives 215, a
		// difference of 3. get() throws if nothing matches.
		int y = row.getRect().getY() + row.getRect().getHeight() / 2;
		return driver.findElements(By.xpath("//*[normalize-space(text())='" + button + "']")).stream()
				.filter(e -> e.isDisplayed() && Math.abs(e.getRect().getY() + e.getRect().getHeight() / 2 - y) < 8)
				.findFirst().get();
	}

	private Path downloads() throws Exception {
		// A Chrome DevTools command, so driver must already be a ChromeDriver.
		Path dir = Files.createTempDirectory("downloads");
		((ChromeDriver) driver).executeCdpCommand("Browser.setDownloadBehavior",
				Map.of("behavior", "allow", "downloadPath", dir.toString()));
		return dir;
	}

	private String project(String name, int status, String authentication) throws Exception {
		// Recorded before the insert so that cleanUp also runs removeProject when the insert
		// fails.
		projects.add(name);
		sql("INSERT INTO `__projects` (name, start, end, status, authentication, log) "
				+ "VALUES (?, NOW(), NOW() + INTERVAL 1 DAY, ?, ?, 'off')", name, status, authentication);
		return name;
	}

	private String account(String name) {
		accounts.add(name);
		return name;
	}

	private static String get(String url, String language) throws Exception {
		// A new client with its own cookie store on each call, so cookies carry across redirects
		// within one call but not between calls.
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
				.followRedirects(HttpClient.Redirect.NORMAL).build();
		return client.send(HttpRequest.newBuilder(URI.create(url)).header("Accept-Language", language).build(),
				HttpResponse.BodyHandlers.ofString()).body();
	}

	private static String setting(String key) throws Exception {
		Properties p = new Properties();
		// The properties file is read again on every call, relative to the working directory.
		try (FileInputStream in = new FileInputStream("src/main/webapp/WEB-INF/projects.properties")) {
			p.load(in);
		}
		return p.getProperty(key);
	}

	private static void sql(String sql, Object... values) throws Exception {
		try (Connection c = WebApps.db(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			ps.execute();
		}
	}

	private static String value(String sql, Object... values) {
		try (Connection c = WebApps.db(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			try (ResultSet rs = ps.executeQuery()) {
				// A null column comes back as "null" through String.valueOf; no row at all gives
				// null.
				return rs.next() ? String.valueOf(rs.getString(1)) : null;
			}
		} catch (Exception e) {
			// Checked exceptions are wrapped so that value can be used inside wait lambdas.
			throw new IllegalStateException(e);
		}
	}
}
