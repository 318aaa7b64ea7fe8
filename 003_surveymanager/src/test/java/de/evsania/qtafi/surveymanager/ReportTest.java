/*
 * Sets up one survey project, with a codebook holding one question of each kind, an account
 * assigned to it and three respondents' answers sent through the survey runtime, then drives the
 * manager's report page in a headless browser. The class setup runs once: it starts the shared
 * server, makes sure the manager's tables exist, writes the QML file and the database rows, and
 * only then posts the answers. Each test gets its own browser, logged in and already on the
 * project page. Report items are added by dragging tree entries to one fixed drop point, and
 * helpers wait for visible text instead of sleeping.
 */
package de.evsania.qtafi.surveymanager;

import static de.evsania.qtafi.surveymanager.WebApps.text;
import static de.evsania.qtafi.surveymanager.WebApps.waiting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.List;
import java.util.Properties;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.shiro.authc.credential.DefaultPasswordService;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.Rectangle;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedConditions;

/** The report page and its exports, in the browser, on answers given through the survey runtime. */
public class ReportTest {
	/** the project and the account that reports on it */
	static final String P = "report" + System.currentTimeMillis() % 100000;
	/**
	 * Derived from P, so a P of "report4711" gives the account "report4711u"; the project suffix
	 * is the clock modulo 100000, from 0 to 99999.
	 */
	static final String ACCOUNT = P + "u";
	static final String PASSWORD = "reportsecret";
	/** one question of each kind; the manager finds questions by their uid; the rating's "dk" is no number, so no mean counts it */
	static final String QML = "<qtafi xmlns:qtafi=\"urn:qtafi\"><codebook><Page uid=\"p1\"><children>"
			+ "<HL id=\"head\" uid=\"uhead\"><text>Breakfast</text></HL>"
			+ "<CV id=\"q1\" uid=\"uq1\"><text>Coffee?</text><value key=\"1\">Yes</value><value key=\"2\">No</value><variable name=\"q1\"/></CV>"
			+ "<MD id=\"q2\" uid=\"uq2\"><text>Drinks</text><variable name=\"q2a\">Tea</variable><variable name=\"q2b\">Juice</variable></MD>"
			+ "<OR id=\"q3\" uid=\"uq3\"><text>Rating</text><value key=\"1\">poor</value><value key=\"2\">good</value><value key=\"dk\">don't know</value>"
			+ "<variable name=\"q3a\">Taste</variable><variable name=\"q3b\">Price</variable></OR>"
			+ "<ME id=\"q4\" uid=\"uq4\"><text>Cups</text><variable name=\"q4\"/></ME>"
			+ "<TE id=\"q5\" uid=\"uq5\"><text>Why</text><variable name=\"q5a\">Reason</variable><variable name=\"q5b\">Place</variable></TE>"
			+ "<DATE id=\"q6\" uid=\"uq6\"><text>Visit</text><variable name=\"q6a\">First</variable><variable name=\"q6b\">Last</variable></DATE>"
			+ "<IMAGE id=\"q7\" uid=\"uq7\"><text>Logo</text><code><img src=\"logo.png\"/></code></IMAGE>"
			+ "</children></Page></codebook></qtafi>";
	/**
	 * Same order as each row of ANSWERS: answer() pairs them by index, and "-9" is sent where a
	 * respondent gave no answer.
	 */
	static final String[] VARIABLES = { "q1", "q2a", "q2b", "q3a", "q3b", "q4", "q5a", "q5b", "q6a", "q6b" };
	/**
	 * Worked numbers the tests expect: q1 gets 1, 1, 2, so Yes is 2/3 = 66.7%; q3a (Taste) gets 2,
	 * 2, 1 and q4 gets 3, 2, 0, so both means are 5/3, shown as 1.7.
	 */
	static final String[][] ANSWERS = {
			{ "1", "1", "-9", "2", "1", "3", "tasty", "home", "01.12.2026", "05.12.2026" },
			{ "1", "1", "1", "2", "2", "2", "tasty", "cafe", "-9", "05.12.2026" },
			{ "2", "-9", "1", "1", "2", "0", "cheap", "cafe", "01.12.2026", "06.12.2026" } };
	/**
	 * Loaded once in project() and read again by the export test for the export directory.
	 */
	static Properties settings = new Properties();
	static Path folder;
	private WebDriver driver;

	@BeforeClass
	public static void project() throws Exception {
		String base = WebApps.start();
		try (FileInputStream in = new FileInputStream("src/main/webapp/WEB-INF/projects.properties")) {
			settings.load(in);
		}
		// the Word export runs the chart renderer named there; here that is the stand-in stubs/phantomjs
		Path renderer = Paths.get(settings.getProperty("phantomjs"));
		// The renderer is copied only when missing, so a file already at that path stays as it is.
		if (!Files.exists(renderer)) {
			Files.copy(Paths.get("../stubs/phantomjs"), renderer, StandardCopyOption.REPLACE_EXISTING);
			renderer.toFile().setExecutable(true);
		}
		// Looks for the __projects table in the qtafi catalog; an empty result means the tables
		// still have to be made.
		try (Connection c = WebApps.db(); ResultSet rs = c.getMetaData().getTables("qtafi", null, "__projects", null)) {
			if (!rs.next()) {
				// the manager makes its tables on the first login, a failed one too
				WebDriver first = WebApps.browser();
				WebApps.login(first, ACCOUNT, PASSWORD);
				text(first, "The name or the password is wrong.");
				first.quit();
			}
		}
		// The runtime serves this folder's index.qml at /qtafi/projects/<P>/index.qml, the URL
		// answer() is given.
		folder = Paths.get(settings.getProperty("rootpath"), P);
		Files.createDirectories(folder);
		Files.writeString(folder.resolve("index.qml"), QML);
		try (Connection c = WebApps.db()) {
			// The project runs from now until one day later with OPEN authentication, so the
			// cookie-only clients in answer() can take part.
			PreparedStatement ps = c.prepareStatement("INSERT INTO `__projects` (name, start, end, status, authentication, log) "
					+ "VALUES (?, NOW(), NOW() + INTERVAL 1 DAY, 1, 'OPEN', 'off')");
			ps.setString(1, P);
			ps.executeUpdate();
			ps = c.prepareStatement("INSERT INTO `__accounts` (name, password, status, administrator) VALUES (?, ?, 1, 0)");
			ps.setString(1, ACCOUNT);
			// The password is stored as a Shiro hash, so a browser login with PASSWORD matches it.
			ps.setString(2, new DefaultPasswordService().encryptPassword(PASSWORD));
			ps.executeUpdate();
			// The insert-select links the two rows by name with role id 1; if either row is
			// missing, it inserts nothing.
			ps = c.prepareStatement("INSERT INTO `__projectassignment` (projectid, accountid, roleid) "
					+ "SELECT p.id, a.id, 1 FROM `__projects` p, `__accounts` a WHERE p.name = ? AND a.name = ?");
			ps.setString(1, P);
			ps.setString(2, ACCOUNT);
			ps.executeUpdate();
		}
		// Three respondents, so every "Total answers" in the report is 3.
		for (String[] answers : ANSWERS) {
			answer(base + "/qtafi/projects/" + P + "/index.qml", answers);
		}
	}

	/** a respondent opens the open survey and sends its one page of answers */
	static void answer(String url, String[] answers) throws Exception {
		// A new cookie manager per respondent keeps each answer in its own session; following
		// redirects makes start.uri() the URL the survey landed on.
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
		HttpResponse<String> start = client.send(HttpRequest.newBuilder(URI.create(url + "?start")).build(), HttpResponse.BodyHandlers.ofString());
		// Sends page 1 and asks for page 2, so the runtime stores the answers of the only page.
		StringBuilder form = new StringBuilder("__page=1&__requestpage=2");
		for (int i = 0; i < VARIABLES.length; i++) {
			form.append('&').append(VARIABLES[i]).append('=').append(URLEncoder.encode(answers[i], StandardCharsets.UTF_8));
		}
		HttpResponse<String> sent = client.send(HttpRequest.newBuilder(start.uri()).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, sent.statusCode());
	}

	@AfterClass
	public static void removeProject() throws Exception {
		WebApps.removeProject(P);
		try (Connection c = WebApps.db(); PreparedStatement ps = c.prepareStatement("DELETE FROM `__accounts` WHERE name = ?")) {
			ps.setString(1, ACCOUNT);
			ps.executeUpdate();
		}
	}

	@Before
	public void open() throws Exception {
		driver = WebApps.browser();
		WebApps.login(driver, ACCOUNT, PASSWORD);
		// The project link exists only after the login has reached #home.
		waiting(driver).until(ExpectedConditions.urlContains("#home"));
		text(driver, P).click();
		waiting(driver).until(ExpectedConditions.urlContains("#project|" + P));
	}

	@After
	public void close() {
		driver.quit();
	}

	/** opens the report page from the project page and unfolds the question tree */
	private void report() {
		text(driver, "Report").click();
		// Selecting the page node and then pressing the right arrow unfolds it; the tree labels a
		// CV as SC and an MD as MC, and the tests use those labels.
		text(driver, "Page 1").click();
		new Actions(driver).sendKeys(Keys.ARROW_RIGHT).perform();
		text(driver, "SC - q1");
	}

	private String page() {
		// innerText puts a tab between table cells and a newline between rows, which is why
		// expected texts read like "Yes\t66.7%".
		return (String) ((JavascriptExecutor) driver).executeScript("return document.body.innerText");
	}

	private void shows(String... texts) {
		for (String t : texts) {
			// Each text gets its own wait of up to 20 seconds.
			waiting(driver).until(d -> page().contains(t));
		}
	}

	/** presses the mouse at (x, y), moves past the drag threshold, then to (tx, ty), where it rests a while before letting go */
	private void drag(int x, int y, int tx, int ty) {
		// The first 10-pixel move starts the drag before the pointer travels toward the target.
		Actions a = new Actions(driver).moveToLocation(x, y).clickAndHold().moveToLocation(x + 10, y).pause(200);
		for (int i = 1; i <= 5; i++) {
			// Five even steps; from (100, 200) to (900, 400) the first step lands at (260, 240).
			a = a.moveToLocation(x + (tx - x) * i / 5, y + (ty - y) * i / 5).pause(100);
		}
		for (int i = 0; i < 4; i++) {
			// Four small moves around the target, (tx, ty) to (tx + 1, ty + 3), keep the pointer
			// moving over it for about a second before release.
			a = a.moveToLocation(tx + i % 2, ty + i).pause(250);
		}
		a.release().perform();
	}

	private void drag(WebElement from, int tx, int ty) {
		Rectangle r = from.getRect();
		// Starts the drag from the centre of the element.
		drag(r.x + r.width / 2, r.y + r.height / 2, tx, ty);
	}

	/** an item's heading, which starts with "<id> - <text>" */
	private WebElement heading(String start) {
		return heading(start, 0);
	}

	/** the n-th item's heading (from 0) of those starting so */
	private WebElement heading(String start, int n) {
		// The prefix is put into the XPath inside single quotes, so it must not contain an
		// apostrophe.
		By by = By.xpath("//h1[starts-with(normalize-space(.), '" + start + "')]");
		// Returns null, so the wait keeps polling, until at least n + 1 displayed headings match;
		// hidden ones are not counted by skip.
		return waiting(driver).until(d -> d.findElements(by).stream().filter(WebElement::isDisplayed).skip(n).findFirst().orElse(null));
	}

	/** the point on the overview button beside the item with this heading */
	private int[] button(String heading) {
		return button(heading, 0);
	}

	private int[] button(String heading, int n) {
		Rectangle r = heading(heading, n).getRect();
		// 40 pixels left of the heading and 5 down; a heading at (300, 120) gives (260, 125).
		return new int[] { r.x - 40, r.y + 5 };
	}

	private void add(String... treeTexts) {
		for (String t : treeTexts) {
			// Every item is dropped at (900, 400), inside the report area.
			drag(text(driver, t), 900, 400);
		}
	}

	private void properties(String heading, String... clicks) {
		properties(heading, 0, clicks);
	}

	private void properties(String heading, int n, String... clicks) {
		int[] b = button(heading, n);
		new Actions(driver).moveToLocation(b[0], b[1]).click().perform();
		for (String c : clicks) {
			text(driver, c).click();
		}
		// Waits until the dialog is gone, which it shows by no "Apply to all" text being left.
		waiting(driver).until(d -> d.findElements(By.xpath("//*[text()='Apply to all']")).isEmpty());
	}

	private long charts() {
		// One element with class c3 per rendered chart.
		return (Long) ((JavascriptExecutor) driver).executeScript("return document.querySelectorAll('.c3').length");
	}

	@Test
	public void eachKindOfQuestionShowsItsTableFromTheAnswers() {
		report();
		add("HL - head", "SC - q1", "MC - q2", "OR - q3", "ME - q4", "TE - q5", "DATE - q6", "IMAGE - q7");
		// Tea counts q2a as 1, 1, -9, so 2 of 3 respondents, 66.7%; "tasty" and "cafe" each come
		// from two answers.
		shows("Breakfast", "q1 - Coffee?", "Yes\t66.7%", "No\t33.3%", "Total answers\t3", "q2 - Drinks", "Tea\t66.7%",
				"q3 - Rating", "Taste\t1.7", "q4 - Cups", "Mean\t1.7", "q5 - Why", "tasty\t2", "cafe\t2",
				"q6 - Visit", "01.12.2026\t2", "06.12.2026\t1", "Image");
		// the missing answer -9 is no date
		assertFalse(page().contains("\n-9\t"));
	}

	@Test
	public void thePropertyDialogChangesAnItemAndAppliesToAllOfItsKind() {
		report();
		// The same question twice, so that "Apply to all" has a second item to change.
		add("SC - q1", "SC - q1");
		properties("q1 - Coffee?", "Count", "OK");
		// With Count added, counts and percentages both show.
		shows("Yes\t2", "Yes\t66.7%");
		properties("q1 - Coffee?", "Chart", "Apply to all");
		waiting(driver).until(d -> charts() == 2);
		assertTrue(page().contains("q1 - Coffee? Count;"));
		// Chart replaces the percent table of every SC item, not just the one whose dialog was
		// used.
		assertTrue(!page().contains("Yes\t66.7%"));
		// both items broken down by the drinks; a removal cancelled is forgotten, one applied to all takes every break away
		for (int i = 0; i < 2; i++) {
			int[] b = button("q1 - Coffee?", i);
			drag(text(driver, "MC - q2"), b[0], b[1]);
			// The lambda needs an effectively final copy of i.
			int n = i;
			waiting(driver).until(d -> heading("q1 - Coffee?", n).getText().contains("Broken down by Drinks"));
		}
		properties("q1 - Coffee?", "Remove break-down", "Cancel");
		properties("q1 - Coffee?", "OK");
		// The cancelled removal left the break-down in place.
		assertTrue(heading("q1 - Coffee?").getText().contains("Broken down by Drinks"));
		// Opens the second item's dialog (n = 1), so "Apply to all" must also reach the first
		// item.
		properties("q1 - Coffee?", 1, "Remove break-down", "Apply to all");
		waiting(driver).until(d -> !page().contains("Broken down by"));
	}

	@Test
	public void aChoiceQuestionDroppedOnAButtonBreaksTheItemDownAndDraggingTheButtonOutRemovesIt() {
		report();
		add("TE - q5", "DATE - q6");
		shows("q6 - Visit");
		for (String item : new String[] { "q5 - Why", "q6 - Visit" }) {
			int[] b = button(item);
			drag(text(driver, "SC - q1"), b[0], b[1]);
			waiting(driver).until(d -> heading(item).getText().contains("Broken down by Coffee?"));
		}
		// the second variable of a text or date question is counted by its own answers
		shows("Place\n\tYes\tNo\ncafe\t1\t1\nhome\t1\t0", "First\n\tYes\tNo\n01.12.2026\t1\t1\n", "Last\n\tYes\tNo\n05.12.2026\t2\t0\n06.12.2026\t0\t1");
		int[] b = button("q6 - Visit");
		// Dropping the button at (120, 500), outside the report area, removes that item and leaves
		// the other.
		drag(b[0], b[1], 120, 500);
		waiting(driver).until(d -> !page().contains("q6 - Visit"));
		assertTrue(page().contains("q5 - Why"));
	}

	@Test
	public void theReportIsExportedAsWordExcelAndPrintableHtml() throws Exception {
		report();
		add("SC - q1", "MC - q2", "OR - q3");
		properties("q1 - Coffee?", "Chart", "OK");
		properties("q2 - Drinks", "Chart", "OK");
		waiting(driver).until(d -> charts() == 2);
		// the export puts its chart page into the export folder when it is not there
		Path script = Paths.get(settings.getProperty("exportdirectory"), "render.js");
		Files.deleteIfExists(script);
		((JavascriptExecutor) driver).executeScript("window.opened = []; window.open = function(url) { window.opened.push(url); };");
		text(driver, "Export to Word").click();
		text(driver, "Export to Excel").click();
		text(driver, "Printable version").click();
		@SuppressWarnings("unchecked")
		List<String> opened = waiting(driver).until(d -> {
			List<String> urls = (List<String>) ((JavascriptExecutor) d).executeScript("return window.opened");
			// Returning null keeps the wait polling until all three clicks have been recorded.
			return urls.size() == 3 ? urls : null;
		});

		// Index 0 is Word, as the clicks came in that order.
		XWPFDocument word = new XWPFDocument(new ByteArrayInputStream(download(opened.get(0))));
		int pictures = 0;
		for (XWPFParagraph p : word.getParagraphs()) {
			for (XWPFRun r : p.getRuns()) {
				pictures += r.getEmbeddedPictures().size();
			}
		}
		// Two charts were set, so the document holds two embedded pictures.
		assertEquals(2, pictures);
		assertTrue(Files.exists(script));
		assertEquals("Heading1", word.getParagraphs().get(0).getStyle());
		assertTrue(word.getParagraphs().get(0).getText().startsWith("q1 - Coffee?"));
		// The third table holds the rating's means, rounded to 1.7.
		assertEquals("Taste", word.getTables().get(2).getRow(0).getCell(0).getText());
		assertEquals("1.7", word.getTables().get(2).getRow(0).getCell(1).getText());

		XSSFWorkbook excel = new XSSFWorkbook(new ByteArrayInputStream(download(opened.get(1))));
		assertEquals("Taste", excel.getSheetAt(0).getRow(3).getCell(0).getStringCellValue());
		// Excel keeps the unrounded mean 5/3, checked within 1e-9.
		assertEquals(5.0 / 3, excel.getSheetAt(0).getRow(3).getCell(1).getNumericCellValue(), 1e-9);

		// The recorded URL is relative; start() only returns the base of the running server.
		driver.get(WebApps.start() + opened.get(2));
		waiting(driver).until(d -> charts() == 2);
		assertTrue(page().contains("Taste\t1.7"));
	}

	/** a file the page opened, fetched in the browser's session */
	private byte[] download(String url) throws Exception {
		HttpResponse<byte[]> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(WebApps.start() + url))
				.header("Cookie", "SMSESSIONID=" + driver.manage().getCookieNamed("SMSESSIONID").getValue()).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, response.statusCode());
		return response.body();
	}

	@Test
	public void theProjectPageChartsTheResponsesOverTime() {
		text(driver, "Count");
		// Exactly one line series named Count.
		waiting(driver).until(d -> d.findElements(By.cssSelector(".c3-line-Count")).size() == 1);
		text(driver, LocalDate.now().toString());
		// At least two points are drawn on the Count line.
		assertTrue(driver.findElements(By.cssSelector(".c3-circles-Count circle")).size() >= 2);
	}
}
