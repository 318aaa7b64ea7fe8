/*
 * Drives the manager's questionnaire editor in Chrome against one project P that lasts for the
 * whole class, with an administrator and a reporter account, and checks index.qml on disk and the
 * pages the runtime serves from it. Before each test the project folder is wiped and index.qml is
 * rewritten from QML, so every test starts from the same file. The project row, the accounts and
 * the library entries are deleted after the class by name prefix. Helpers find elements by visible
 * text or tree cell, and idle waits until the page's RWT connection has no request pending, so the
 * server has handled one step before the next. A drag is tried up to three times, and page3
 * answers as a respondent over HTTP.
 */
package de.evsania.qtafi.surveymanager;

import static de.evsania.qtafi.surveymanager.WebApps.text;
import static de.evsania.qtafi.surveymanager.WebApps.waiting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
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
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.io.FileUtils;
import org.apache.shiro.authc.credential.DefaultPasswordService;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/** The questionnaire editor and the question library, driven in the browser; the runtime serves the file. */
public class EditorTest {
	/**
	 * "editor" plus at most five digits of the current milliseconds, which keeps names from
	 * different runs apart.
	 */
	static final String P = "editor" + System.currentTimeMillis() % 100000;
	static final String PW = "editor-secret";
	/**
	 * Set once the class's web app has started, from WebApps.projectFolder(P).
	 */
	static Path DIR;
	/** the editor writes uids into a file; page 1 is the runtime's login page */
	static final String QML = "<qtafi xmlns:qtafi=\"urn:qtafi\"><codebook>"
			+ "<Page uid=\"u-p1\"><children><LOGIN id=\"login\" uid=\"u-login\"><text>Welcome</text></LOGIN></children></Page>"
			+ "<Page uid=\"u-p2\"><children><CV id=\"likes\" uid=\"u-likes\"><number>1</number>"
			+ "<text>Do you like tea? Since <qtafi:TE variable=\"since\" size=\"10\"/></text>"
			+ "<value key=\"1\">Yes</value><value key=\"2\">No</value><variable name=\"likes\"/></CV></children></Page>"
			+ "<Page uid=\"u-p3\"><children><TE id=\"kind\" uid=\"u-kind\"><text>Which tea?</text><variable name=\"kind\"/></TE></children></Page>"
			+ "<Head id=\"head\" uid=\"u-head\"><children/></Head><Foot id=\"foot\" uid=\"u-foot\"><children/></Foot>"
			+ "</codebook></qtafi>";
	/** the project's administrator and a reporter */
	static final String ADMIN = P + "a", REPORTER = P + "r";
	/**
	 * The administrator's account id, used in protectedby and when the library is read by
	 * accountid.
	 */
	static int adminId;

	private WebDriver driver;

	@BeforeClass
	public static void project() throws Exception {
		WebApps.start();
		DIR = WebApps.projectFolder(P);
		try (Connection c = WebApps.db()) {
			// Status 0, OPEN authentication and log on; the read-only check later sets status 1
			// and puts 0 back.
			PreparedStatement ps = c.prepareStatement("INSERT INTO `__projects` (name, start, end, status, authentication, log) "
					+ "VALUES (?, NOW(), NOW() + INTERVAL 1 DAY, 0, 'OPEN', 'on')", Statement.RETURN_GENERATED_KEYS);
			ps.setString(1, P);
			ps.executeUpdate();
			ResultSet keys = ps.getGeneratedKeys();
			keys.next();
			int project = keys.getInt(1);
			// Role 1 is the project's administrator and role 3 the reporter, as the class comment
			// above says.
			adminId = account(c, ADMIN, project, 1);
			account(c, REPORTER, project, 3);
		}
	}

	static int account(Connection c, String name, int project, int role) throws Exception {
		PreparedStatement ps = c.prepareStatement("INSERT INTO `__accounts` (name, password, status, administrator) VALUES (?, ?, 1, 0)",
				Statement.RETURN_GENERATED_KEYS);
		ps.setString(1, name);
		// Only the hash made by Shiro's DefaultPasswordService is stored; PW is what the browser
		// types.
		ps.setString(2, new DefaultPasswordService().encryptPassword(PW));
		ps.executeUpdate();
		ResultSet keys = ps.getGeneratedKeys();
		keys.next();
		PreparedStatement as = c.prepareStatement("INSERT INTO `__projectassignment` (projectid, accountid, roleid) VALUES (?, ?, ?)");
		as.setInt(1, project);
		as.setInt(2, keys.getInt(1));
		as.setInt(3, role);
		as.executeUpdate();
		// The generated account id is read again from the same key row and returned.
		return keys.getInt(1);
	}

	@AfterClass
	public static void removeProject() throws Exception {
		WebApps.removeProject(P);
		try (Connection c = WebApps.db()) {
			// '_' matches exactly one character, which catches P + "a" and P + "r"; library
			// subjects made by the tests all begin with P.
			for (String sql : new String[] { "DELETE FROM `__accounts` WHERE name LIKE CONCAT(?, '_')",
					"DELETE FROM `__library` WHERE subject LIKE CONCAT(?, '%')" }) {
				PreparedStatement ps = c.prepareStatement(sql);
				ps.setString(1, P);
				ps.executeUpdate();
			}
		}
	}

	@Before
	public void open() throws Exception {
		// Wiping the folder removes what an earlier test wrote, such as index_de.qml and uploads.
		FileUtils.deleteDirectory(DIR.toFile());
		Files.createDirectories(DIR);
		Files.writeString(qml(), QML);
		driver = WebApps.browser();
	}

	@After
	public void close() {
		driver.quit();
	}

	static Path qml() {
		return DIR.resolve("index.qml");
	}

	/** logs in and opens a questionnaire of the project in the editor, as the project page links it */
	void editor(String account, String file) throws Exception {
		WebApps.login(driver, account, PW);
		// Waits for the home page before clicking the project, then opens the editor by URL
		// fragment once the project page has shown.
		waiting(driver).until(ExpectedConditions.urlContains("#home"));
		text(driver, P).click();
		text(driver, "Project " + P);
		driver.get(WebApps.start() + "/admin/manager#editor|" + file);
		// The "Questions" tree item shows that the editor has loaded.
		text(driver, "Questions");
	}

	/** the last visible element with this own text (dialogs come last in the page) */
	WebElement last(String text) {
		return last(By.xpath("//*[normalize-space(text())='" + text + "']"));
	}

	/** an item of a tree */
	WebElement cell(String text) {
		return last(By.xpath("//div[@data-cell-index and normalize-space(text())='" + text + "']"));
	}

	WebElement last(By by) {
		// Only displayed matches count, and returning null keeps the wait polling until one
		// appears.
		return waiting(driver).until(d -> {
			List<WebElement> shown = new ArrayList<>();
			d.findElements(by).stream().filter(WebElement::isDisplayed).forEach(shown::add);
			return shown.isEmpty() ? null : shown.get(shown.size() - 1);
		});
	}

	void expand(String item) {
		// the twistie, not the item's icon (rwt-resources/generated/)
		cell(item).findElement(By.xpath("../div[contains(@style,'url(') and not(contains(@style,'generated/'))]")).click();
	}

	/** drags a tree item onto another until done holds: a drop lost under load is tried again */
	void drag(String from, String to, Function<WebDriver, Boolean> done) {
		drag(() -> cell(from), () -> cell(to), 0, done);
	}

	void drag(Supplier<WebElement> from, Supplier<WebElement> to, int below, Function<WebDriver, Boolean> done) {
		// The suppliers find the elements again on each attempt, because the tree may be rebuilt
		// in between.
		for (int i = 1;; i++) {
			// Pressing and moving a few pixels starts the drag before the pointer goes to the
			// target.
			new Actions(driver).clickAndHold(from.get()).pause(200).moveByOffset(10, 0).pause(200).perform();
			idle();
			// below shifts the drop point down from the target; the further small move is made
			// over the target itself.
			new Actions(driver).moveToElement(to.get(), 0, below).pause(300).moveByOffset(2, 0).pause(300).perform();
			idle();
			new Actions(driver).release().perform();
			idle();
			try {
				new WebDriverWait(driver, Duration.ofSeconds(8)).until(done);
				return;
			} catch (TimeoutException e) {
				// The third timeout is rethrown; earlier ones start another drag.
				if (i == 3) {
					throw e;
				}
			}
		}
	}

	/** a visible element with this own text, without waiting */
	boolean shown(String text) {
		return driver.findElements(By.xpath("//*[normalize-space(text())='" + text + "']")).stream().anyMatch(WebElement::isDisplayed);
	}

	/** the answer to the last request has arrived */
	void idle() {
		// Only an explicit false ends the wait, so an undefined flag keeps polling.
		waiting(driver).until(d -> Boolean.FALSE.equals(js("return rwt.remote.Connection.getInstance()._requestPending;")));
	}

	Object js(String script, Object... args) {
		return ((JavascriptExecutor) driver).executeScript(script, args);
	}

	/** types into the input right of a label */
	void field(String label, String value) {
		// Takes the leftmost visible, editable input or textarea right of the label and within 25
		// pixels of its height; if there is none, input is null and clear throws.
		WebElement input = (WebElement) js("var l = arguments[0].getBoundingClientRect();"
				+ "return [...document.querySelectorAll('input,textarea')].filter(e => e.offsetParent && !e.readOnly)"
				+ ".filter(e => e.getBoundingClientRect().x > l.x && Math.abs(e.getBoundingClientRect().y - l.y) < 25)"
				+ ".sort((a, b) => a.getBoundingClientRect().x - b.getBoundingClientRect().x)[0];", last(label));
		input.clear();
		input.sendKeys(value);
	}

	/** the pencil button under a table's label opens the text dialog: "key TAB label" lines */
	void textDialog(String label, String lines) {
		((WebElement) js("var r = arguments[0].getBoundingClientRect(); return document.elementFromPoint(r.x + 20, r.bottom + 20);",
				last(label))).click();
		last("Edit text");
		List<WebElement> areas = driver.findElements(By.tagName("textarea"));
		// The value is set by script and an input event is sent so the page registers it; e.g.
		// "1\tTea\n2\tWater" gives two variables, the second named drinks_2.
		js("arguments[0].value = arguments[1]; arguments[0].dispatchEvent(new Event('input', {bubbles: true}));", areas.get(areas.size() - 1), lines);
		ok();
	}

	/** opens the read-only combo showing this value */
	void combo(String value) {
		// The last displayed read-only input whose value equals the text; an empty string finds a
		// combo with nothing chosen.
		waiting(driver).until(d -> d.findElements(By.cssSelector("input[readonly]")).stream()
				.filter(e -> e.isDisplayed() && value.equals(e.getAttribute("value"))).reduce((a, b) -> b).orElse(null)).click();
	}

	/** OK on the topmost dialog; waits until it closed */
	void ok() {
		WebElement ok = last("OK");
		ok.click();
		// OK is done only once its button is gone and the server has answered.
		waiting(driver).until(ExpectedConditions.invisibilityOf(ok));
		idle();
	}

	void fileContains(String text) {
		waiting(driver).until(d -> read().contains(text));
	}

	static String read() {
		try {
			return Files.readString(qml());
		} catch (Exception e) {
			// A failed read gives "", so waits on the file keep polling while it is being
			// rewritten.
			return "";
		}
	}

	@Test
	public void treeToolTreeAndPreviewShowTheQuestionnaireAndAClickInThePreviewSelectsTheQuestion() throws Exception {
		editor(ADMIN, "index.qml");
		text(driver, "Page 3");
		text(driver, "Advanced components");
		WebElement preview = text(driver, "Which tea?");
		// The inline TE in likes' text is drawn in the preview as an input of size 10 inside the
		// element with likes' uid.
		assertEquals(1, driver.findElements(By.xpath("//*[@uid='u-likes']//input[@size='10']")).size());
		// The kind item is not shown in the tree until the preview selects it.
		assertFalse(driver.findElements(By.xpath("//*[normalize-space(text())='TE - kind']")).stream().anyMatch(WebElement::isDisplayed));
		preview.click();
		text(driver, "TE - kind");
	}

	@Test
	public void aQuestionDraggedOntoAPageIsEditedByDoubleClickWithTheTextDialog() throws Exception {
		editor(ADMIN, "index.qml");
		expand("Questions");
		// The question's dialog has opened once its "Variables" label shows.
		drag("Multiple choice", "Page 3", d -> shown("Variables"));
		field("ID", "drinks");
		field("Text", "What do you drink?");
		textDialog("Variables", "1\tTea\n2\tWater");
		text(driver, "drinks_2");
		ok();
		text(driver, "What do you drink?");
		text(driver, "Water");
		fileContains("<variable name=\"drinks_2\">Water</variable>");

		// Double-clicking likes' answer text in the preview opens likes' dialog.
		new Actions(driver).doubleClick(text(driver, "Yes")).perform();
		combo("Radio buttons");
		last("Pull-down list").click();
		ok();
		fileContains("inputStyle=\"pulldown\"");
		// After the change, the preview draws likes as a select.
		waiting(driver).until(d -> d.findElements(By.xpath("//*[@uid='u-likes']//select")).size() == 1);
	}

	@Test
	public void aFilterSetInTheFilterDialogIsStoredAndTheRuntimeAppliesIt() throws Exception {
		editor(ADMIN, "index.qml");
		new Actions(driver).doubleClick(text(driver, "Which tea?")).perform();
		last("Filter").click();
		last("Hide question if");
		expand("Page 2");
		// The dialog is open once the dragged question appears as a condition with no value
		// chosen.
		drag(() -> cell("SC - likes"), () -> last("Hide question if"), 200, d -> shown("likes: none selected"));
		// the condition dragged within the filter tree is refused, and the dialog goes on
		drag(() -> last("likes: none selected"), () -> last("Hide question if"), 200, d -> true);
		new Actions(driver).doubleClick(last("likes: none selected")).perform();
		combo("");
		last("1 - Yes").click();
		ok();
		last("likes: 1 - Yes");
		ok();
		fileContains("<show_if variable=\"likes\" value=\"1\"");

		// With likes = 2 the page after page 2 lacks the question, and with likes = 1 it has it,
		// matching the stored value 1.
		assertFalse(page3(2).contains("Which tea?"));
		assertTrue(page3(1).contains("Which tea?"));

		// a stored hide filter in a group opens as hide, and OK keeps it as it was
		Files.writeString(qml(), QML.replace("<variable name=\"kind\"/>", "<variable name=\"kind\"/><filter><hide_group condition=\"AND\">"
				+ "<hide_if variable=\"likes\" value=\"2\" ref=\"u-likes\"/></hide_group></filter>"));
		new Actions(driver).doubleClick(text(driver, "Which tea?")).perform();
		last("Filter").click();
		assertTrue(selected(last("Hide question if")));
		assertFalse(selected(last("Show question if")));
		ok();
		String file = read();
		// Splitting on "<hide_if" gives two parts exactly when there is one hide_if.
		assertTrue(file, file.contains("<hide_group") && file.split("<hide_if").length == 2 && !file.contains("<show_"));
	}

	/** whether the radio button with this label is selected */
	boolean selected(WebElement label) {
		// Walks up the DOM to the node carrying the RWT widget and asks it for the selected state.
		return (Boolean) js("var w = arguments[0]; while (!w.rwtWidget) w = w.parentNode; return w.rwtWidget.hasState('selected');", label);
	}

	/** a respondent of the open project answers likes on page 2; the page that follows */
	static String page3(int likes) throws Exception {
		// Follows redirects, so the login POST ends on page 2, and page2.uri() is then the session
		// URL.
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
		String base = WebApps.start() + "/qtafi/projects/" + P + "/index.qml";
		// The project uses OPEN authentication and logs in with "start".
		HttpResponse<String> page2 = client.send(form(base + "?login", "__pin=start"), HttpResponse.BodyHandlers.ofString());
		assertTrue(page2.body().contains("Do you like tea?"));
		return client.send(form(page2.uri().toString(), "likes=" + likes + "&__page=2&__requestpage=3"),
				HttpResponse.BodyHandlers.ofString()).body();
	}

	static HttpRequest form(String url, String body) {
		return HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body)).build();
	}

	@Test
	public void questionsAndPagesMoveByDraggingAPageIsAppendedAndTheBinDeletes() throws Exception {
		editor(ADMIN, "index.qml");
		last("Append page").click();
		text(driver, "Page 4");
		expand("Page 3");
		// Done holds once kind's id comes after the last page's start, i.e. kind stands on page 4.
		drag("TE - kind", "Page 4", d -> read().indexOf("id=\"kind\"") > read().lastIndexOf("<Page"));
		// Dragging page 4 onto page 2 has to bring kind ahead of likes in the file.
		drag("Page 4", "Page 2", d -> read().indexOf("id=\"kind\"") < read().indexOf("id=\"likes\""));
		expand("Page 2");
		drag("TE - kind", "Trash", d -> !read().contains("id=\"kind\""));
		// The emptied page 4 stays after kind is deleted.
		text(driver, "Page 4");
	}

	@Test
	public void rightToLeftMakesThePreviewUseMainRtl() throws Exception {
		editor(ADMIN, "index.qml");
		last("Options").click();
		last("Right to left").click();
		ok();
		fileContains("pagedir=\"rtl\"");
		printable();
		// Both the window's html and the questionnaire's div have to carry dir="rtl".
		assertEquals(1, driver.findElements(By.cssSelector("html[dir=rtl] div.questionnaire[dir=rtl]")).size());
	}

	/** clicks Printable version and switches to the window it opens */
	void printable() {
		String editor = driver.getWindowHandle();
		last("Printable version").click();
		// The new window is found as the one handle that is not the editor's, so exactly two
		// windows must exist.
		waiting(driver).until(d -> d.getWindowHandles().size() == 2);
		driver.switchTo().window(driver.getWindowHandles().stream().filter(h -> !h.equals(editor)).findFirst().get());
		waiting(driver).until(d -> d.findElements(By.cssSelector("div.page")).size() > 0);
	}

	@Test
	public void aLanguageVariantCopiesTheDefaultTheExportDownloadsAndTheAdministratorImports() throws Exception {
		// An empty index_de.qml gives the language variant its file.
		Files.writeString(DIR.resolve("index_de.qml"), "");
		Path downloads = Files.createTempDirectory("downloads");
		((ChromeDriver) driver).executeCdpCommand("Browser.setDownloadBehavior", Map.of("behavior", "allow", "downloadPath", downloads.toString()));
		editor(ADMIN, "index_de.qml");
		last("Copy from default questionnaire").click();
		text(driver, "Page 3");
		// After the copy, the variant equals index.qml byte for byte.
		assertEquals(read(), Files.readString(DIR.resolve("index_de.qml")));

		last("Export").click();
		File codebook = downloads.resolve("codebook.xml").toFile();
		waiting(driver).until(d -> codebook.length() > 0);
		// The export equals index.qml, which the variant matches at this point.
		assertEquals(read(), FileUtils.readFileToString(codebook, "UTF-8"));

		Path upload = downloads.resolve("upload.qml");
		Files.writeString(upload, QML.replace("Which tea?", "Welcher Tee?"));
		// Uploading through the file input replaces the variant's content.
		driver.findElement(By.cssSelector("input[type=file]")).sendKeys(upload.toString());
		text(driver, "Welcher Tee?");
		assertTrue(Files.readString(DIR.resolve("index_de.qml")).contains("Welcher Tee?"));
		FileUtils.deleteDirectory(downloads.toFile());

		// an online project's questionnaire is read-only: copying from the default changes nothing
		try (Connection c = WebApps.db(); PreparedStatement ps = c.prepareStatement("UPDATE `__projects` SET status = ? WHERE name = ?")) {
			ps.setInt(1, 1);
			ps.setString(2, P);
			ps.executeUpdate();
			try {
				driver.get(WebApps.start() + "/admin/manager#home");
				text(driver, P).click();
				text(driver, "Project " + P);
				driver.get(WebApps.start() + "/admin/manager#editor|index_de.qml");
				last("Copy from default questionnaire").click();
				// the options dialog opens after the server has handled the click
				last("Options").click();
				last("Right to left");
				WebElement cancel = last("Cancel");
				cancel.click();
				waiting(driver).until(ExpectedConditions.invisibilityOf(cancel));
				assertTrue(Files.readString(DIR.resolve("index_de.qml")).contains("Welcher Tee?"));
			} finally {
				// Resetting to status 0 in finally keeps the project editable for later tests,
				// even if an assertion failed.
				ps.setInt(1, 0);
				ps.executeUpdate();
			}
		}
	}

	@Test
	public void thePrintableVersionIsTheWholeQuestionnaireAsAPage() throws Exception {
		editor(ADMIN, "index.qml");
		printable();
		assertEquals(5, driver.findElements(By.cssSelector("div.page")).size());
		text(driver, "Welcome");
		text(driver, "Which tea?");
	}

	@Test
	public void anImageQuestionGetsItsUploadedImage() throws Exception {
		Path png = Files.createTempFile("image", ".png");
		// The decoded bytes are written to a temporary .png file for the upload.
		Files.write(png, Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEklEQVR4nGP4z8CAFWEXHbQSACj/P8Fu7N9hAAAAAElFTkSuQmCC"));
		editor(ADMIN, "index.qml");
		expand("Advanced components");
		// The image dialog has opened once its "Select file" button shows.
		drag("Image", "Page 3", d -> shown("Select file"));
		field("ID", "pic");
		List<WebElement> uploads = driver.findElements(By.cssSelector("input[type=file]"));
		uploads.get(uploads.size() - 1).sendKeys(png.toString());
		// The preview shows the upload as a base64 data URI, which OK then writes into the file.
		waiting(driver).until(d -> d.findElements(By.cssSelector("img[src^='data:image/png;base64,iVBOR']")).size() == 1);
		ok();
		fileContains("<img src=\"data:image/png;base64,iVBOR");
		waiting(driver).until(d -> d.findElements(By.cssSelector("img[src^='data:image/png']")).size() == 1);
		Files.delete(png);
	}

	@Test
	public void aQuestionWithAnInlineFieldGoesToTheLibraryIsEditedImportedAndDeleted() throws Exception {
		Files.writeString(DIR.resolve("index_de.qml"), "");
		editor(ADMIN, "index.qml");
		expand("Page 2");
		// Dropping onto Library opens a dialog with visibility settings.
		drag("SC - likes", "Library", d -> shown("Visibility"));
		field("Subject", P + " tea");
		last("Public").click();
		ok();
		expand("Library");
		// Library items are labelled with the question's tree label followed by the subject.
		new Actions(driver).doubleClick(last("SC - likes - " + P + " tea")).perform();
		field("Subject", P + " herbal");
		ok();
		text(driver, "SC - likes - " + P + " herbal");
		try (Connection c = WebApps.db()) {
			PreparedStatement ps = c.prepareStatement("SELECT public, qml FROM `__library` WHERE subject = ? AND accountid = ?");
			ps.setString(1, P + " herbal");
			ps.setInt(2, adminId);
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			// The library's qml keeps the inline field of the question text.
			assertTrue(rs.getString(2).contains("<qtafi:TE variable=\"since\" size=\"10\"/>"));
		}

		driver.get(WebApps.start() + "/admin/manager#editor|index_de.qml");
		text(driver, "Questionnaire index_de.qml");
		expand("Library");
		// Dropping a library item onto a page opens a dialog naming the question and its type.
		drag("SC - likes - " + P + " herbal", "Page 1", d -> shown("Question likes / Type: CV"));
		ok();
		waiting(driver).until(d -> {
			try {
				return Files.readString(DIR.resolve("index_de.qml")).contains("variable=\"since\"");
			} catch (Exception e) {
				return false;
			}
		});
		// Dropping the item into Trash must leave the administrator with no library rows.
		drag("SC - likes - " + P + " herbal", "Trash", d -> library() == 0);
	}

	static int library() {
		try (Connection c = WebApps.db()) {
			PreparedStatement ps = c.prepareStatement("SELECT count(*) FROM `__library` WHERE accountid = ?");
			ps.setInt(1, adminId);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		} catch (Exception e) {
			// Thrown unchecked so the wait's lambda can call this method.
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void theRuntimeServesWhatTheEditorWrote() throws Exception {
		editor(ADMIN, "index.qml");
		new Actions(driver).doubleClick(text(driver, "Which tea?")).perform();
		field("Text", "Green or black?");
		ok();
		text(driver, "Green or black?");
		// A respondent of the open project sees the edited text on page 3.
		assertTrue(page3(1).contains("Green or black?"));
	}

	@Test
	public void aQuestionProtectedByTheProjectAdministratorStaysLockedForAReporter() throws Exception {
		// The kind question is marked as protected by the administrator's id.
		Files.writeString(qml(), QML.replace("uid=\"u-kind\"", "uid=\"u-kind\" protectedby=\"" + adminId + "\""));
		editor(REPORTER, "index.qml");
		new Actions(driver).doubleClick(text(driver, "Which tea?")).perform();
		last("Protected");
		// The reporter's OK button shows the default cursor, not a pointer.
		assertEquals("default", last("OK").findElement(By.xpath("..")).getCssValue("cursor"));
	}
}
