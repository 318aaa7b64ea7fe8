/*
 * Drives the survey runtime over HTTP the way a respondent's browser would, with one job per test.
 * Two harnesses serve the web app: `app` and `folders`, whose projects are configured by folder.
 * Each test makes its own project and sends requests through a client that keeps cookies but never
 * follows redirects, so a login's 302 and its Location can be checked and turned into the session
 * URL. Pages are checked as strings or parsed with Jsoup, and stored answers and the log are
 * checked with SQL through the harness. Both harnesses are started once before every test and
 * stopped after the last one.
 */
package de.branolix.qtafi4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs of the survey runtime, each as a respondent's browser runs it against the web app. */
public class RuntimeJobsTest {

	/** page 1 is the login page; page 3 and question q6 are shown only after q1 = 1 */
	static final String QML = "<qtafi xmlns:qtafi=\"urn:qtafi\"><codebook>"
			+ "<Page><children><HL id=\"welcome\"><text>Welcome</text></HL><LOGIN id=\"login\"><text>Your PIN</text></LOGIN></children></Page>"
			+ "<Page><children>"
			+ "<CV id=\"q1\"><text>Single</text><value key=\"1\">Yes</value><value key=\"2\">No</value><variable name=\"q1\"/></CV>"
			+ "<MD id=\"q2\"><text>Multiple</text><variable name=\"q2a\">A</variable><variable name=\"q2b\">B</variable></MD>"
			+ "<TE id=\"q3\"><text>Text</text><variable name=\"q3\"/></TE>"
			+ "<ME id=\"q4\"><text>Number</text><variable name=\"q4\"/></ME>"
			+ "<CV id=\"q7\"><text>Drink</text><layout inputStyle=\"pulldown\"/><value key=\"1\">Tea</value><value key=\"2\">Coffee</value><variable name=\"q7\"/></CV>"
			+ "<TE id=\"q5\"><text>Why?</text><variable name=\"q5\"/><filter><show_if variable=\"q1\" value=\"1\"/></filter></TE>"
			+ "</children></Page>"
			+ "<Page><filter><show_if variable=\"q1\" value=\"1\" runat=\"server\"/></filter><children><HL id=\"p3\"><text>Page three</text></HL></children></Page>"
			+ "<Page><children><HL id=\"p4\"><text>Page four<qtafi:IGNORE_IF variable=\"q1\" value=\"2\">Left out</qtafi:IGNORE_IF>"
			+ "<qtafi:IGNORE_IF variable=\"q1\" value=\"1\">Kept in</qtafi:IGNORE_IF><qtafi:LINK to=\"next.html\" text=\"Go on\" data=\"pin=$__pin\"/></text></HL><TE id=\"q6\"><text>After yes</text><variable name=\"q6\"/>"
			+ "<filter><show_if variable=\"q1\" value=\"1\" runat=\"server\"/></filter></TE></children></Page>"
			+ "</codebook></qtafi>";

	/**
	 * Shared by every test of the class, so each test makes its own project instead of relying on
	 * what another left behind.
	 */
	static WebappHarness app;
	/** projects configured by folder (FolderProjectConfigurationFactory) */
	static WebappHarness folders;

	/**
	 * Runs once for the class; the second harness is given the file path of a web.xml resource on
	 * the test classpath, and getResource returns null if that resource is absent, so getPath
	 * would then throw.
	 */
	@BeforeClass
	public static void start() throws Exception {
		app = new WebappHarness(null);
		folders = new WebappHarness(RuntimeJobsTest.class.getResource("/folder-projects-web.xml").getPath());
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
		folders.stop();
	}

	/** a folder project whose .config holds these elements */
	static String folderProject(String config) throws Exception {
		// Writes QML into a new folder project, then writes a .config that always sets PIN
		// authentication and appends the caller's elements, e.g. "<end>…</end>" gives
		// "<config><authentication>PIN</authentication><end>…</end></config>".
		String p = folders.folder(QML);
		Files.writeString(WebappHarness.dir(p).resolve(".config"), "<config><authentication>PIN</authentication>" + config + "</config>");
		return p;
	}

	static HttpClient client() {
		// Each call gets its own CookieManager, so a new client is a new respondent with no
		// session; with redirects never followed, the tests see the 302 a login answers with.
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();
	}

	/**
	 * Extra headers come as name, value pairs, e.g. "Accept-Language", "en"; with none given the
	 * builder is left as it is.
	 */
	static HttpResponse<String> get(HttpClient client, String url, String... headers) throws Exception {
		HttpRequest.Builder rq = HttpRequest.newBuilder(URI.create(url));
		if (headers.length > 0) {
			rq.headers(headers);
		}
		return client.send(rq.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** form: name, value, name, value ... */
	static HttpResponse<String> post(HttpClient client, String url, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2) {
			// Only values are URL-encoded as UTF-8, so "hello world" is sent as "hello+world";
			// names go in raw, and the pairs need an even count, because an odd one reads past the
			// array and throws ArrayIndexOutOfBoundsException.
			body.append(i > 0 ? "&" : "").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
		}
		return client.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** the session URL a redirect after login leads to */
	static String redirect(HttpResponse<String> response) {
		// The status is asserted first; the Location is then resolved against the URL that was
		// requested, so a relative target becomes an absolute session URL, and a missing Location
		// header makes Optional.get throw.
		assertEquals(302, response.statusCode());
		return response.uri().resolve(response.headers().firstValue("Location").get()).toString();
	}

	static String login(HttpClient client, String project, String pin) throws Exception {
		// The client keeps the session cookie from this POST, so later requests with the same
		// client continue the same respondent.
		return redirect(post(client, app.base + project + "/index.qml?login", "__pin", pin));
	}

	@Test
	public void wrongPinShowsTheErrorAndIsLogged() throws Exception {
		// One PIN exists, so any other PIN fails.
		String p = app.project("PIN", DbProjectConfiguration.STATUS_ONLINE, QML);
		app.pins(p, "right1");
		HttpClient client = client();
		String form = get(client, app.base + p + "/index.qml").body();
		assertTrue(form.contains("name=\"__pin\""));
		// The first GET only shows the form and must not count as a failed login, which the log
		// count of exactly 1 below also requires.
		assertFalse(form.contains("Wrong PIN"));
		String again = post(client, app.base + p + "/index.qml?login", "__pin", "wrong").body();
		assertTrue(again.contains("name=\"__pin\""));
		assertTrue(again.contains("Wrong PIN"));
		// Incident type 4 is what the failed login wrote to the project's log table.
		assertEquals("1", WebappHarness.query("SELECT count(*) FROM `" + p + ".log` WHERE incidenttype=4"));
	}

	@Test
	public void pinLoginAnswersTwoPagesAndStoresThem() throws Exception {
		String p = app.project("PIN", DbProjectConfiguration.STATUS_ONLINE, QML);
		app.pins(p, "pin42");
		HttpClient client = client();
		String session = login(client, p, "pin42");
		// The session URL carries a token between "index." and ".qml", made only of letters,
		// digits, '+', '/' and '='.
		assertTrue(session, session.matches(".*/qtafi/projects/" + p + "/index\\.[A-Za-z0-9+/=]+\\.qml"));
		Document first = Jsoup.parse(get(client, session).body());
		// Page 1 holds the login, so the first page after login reports itself as page 2 in its
		// hidden __page field.
		assertEquals("2", first.select("input[name=__page]").val());
		assertEquals(1, first.select("#q1-1").size());
		// the editor's "Pull-down list": a select whose empty first option is no answer
		assertEquals("-9 1 2", String.join(" ", first.select("select[name=q7] option").eachAttr("value")));
		assertEquals("Coffee", first.select("select[name=q7] option[value=2]").text());
		// Saves page 2 and asks for page 3, which is shown only because q1 = 1 matches its server
		// filter; q5 is left unanswered although q1 = 1 shows it in the browser.
		String next = post(client, session, "q1", "1", "q2a", "1", "q2b", "-9", "q3", "hello world", "q4", "42", "q7", "2", "__page", "2", "__requestpage", "3").body();
		assertTrue(next.contains("Page three"));
		// Going back from page 3 to page 2 must render the stored answers: checked boxes, filled
		// fields and the selected option.
		Document back = Jsoup.parse(post(client, session, "__page", "3", "__requestpage", "2").body());
		assertTrue(back.getElementById("q1-1").hasAttr("checked"));
		assertTrue(back.getElementById("q2a-1").hasAttr("checked"));
		assertFalse(back.getElementById("q2b-1").hasAttr("checked"));
		assertEquals("hello world", back.getElementById("q3-TE").val());
		assertEquals("42", back.getElementById("q4-ME").val());
		assertEquals("2", back.select("select[name=q7] option[selected]").val());
		// MySQL's CONCAT_WS skips NULL columns, so an unstored value would shorten the string
		// rather than leave an empty slot; q2b holds -9 for the unchecked box.
		assertEquals("1|1|-9|hello world|42|2|pin42", WebappHarness.query("SELECT CONCAT_WS('|', q1, q2a, q2b, q3, q4, q7, __pin) FROM `" + p + "`"));
	}

	@Test
	public void openCookieUrlAndUrlBase64LogIn() throws Exception {
		// The URLBASE64 query string is a whole form-encoded parameter list in Base64, from which
		// the runtime must take __pin = pin7.
		String b64 = Base64.getEncoder().encodeToString("__pin=pin7&src=mail".getBytes(StandardCharsets.UTF_8));
		// Each row holds the authentication mode, the query string sent to index.qml and the __pin
		// expected in the table, which is null for OPEN and COOKIE because they log in without a
		// PIN.
		String[][] modes = { { "OPEN", "start", null }, { "COOKIE", "start", null }, { "URL", "pin7", "pin7" }, { "URLBASE64", b64, "pin7" } };
		for (String[] mode : modes) {
			String p = app.project(mode[0], DbProjectConfiguration.STATUS_ONLINE, QML);
			app.pins(p, "pin7");
			HttpClient client = client();
			// URL and URLBASE64 log in by the link alone: their login page has no PIN field and no button
			String loginPage = get(client(), app.base + p + "/index.qml").body();
			// The submit button is present exactly for the modes whose expected PIN is null, OPEN
			// and COOKIE.
			assertEquals(mode[0], mode[2] == null, loginPage.contains("type=\"submit\""));
			assertFalse(mode[0], loginPage.contains("__pin"));
			assertFalse(mode[0], loginPage.contains("<div class=\"login\"/>")); // text/html has no empty-element tag
			// Every mode must answer the link with a redirect into a session, without a form being
			// posted.
			String session = redirect(get(client, app.base + p + "/index.qml?" + mode[1]));
			assertTrue(mode[0], get(client, session).body().contains("id=\"q1-1\""));
			assertEquals(mode[0], mode[2], WebappHarness.query("SELECT __pin FROM `" + p + "`"));
		}
	}

	@Test
	public void serverFiltersHideByEarlierAnswersClientFilterRunsInThePage() throws Exception {
		String p = app.project("PIN", DbProjectConfiguration.STATUS_ONLINE, QML);
		app.pins(p, "pin4");
		HttpClient client = client();
		String session = login(client, p, "pin4");
		String page = get(client, session).body();
		// q5 is sent in the page although its filter depends on q1, because that filter has no
		// runat="server" and runs in the browser.
		assertTrue(page.contains("<div class=\"question TE\" id=\"q5\">"));
		// The generated script compares the current value of q1 with "1" and is attached as a
		// listener to q1 below, so the question's display changes as the answer changes.
		assertTrue(page.contains("if (equals(document.qtafi2[\"q1\"].value, \"1\")) return true; return false; }"));
		assertTrue(page.contains("document.getElementById(\"q5\").style.display"));
		assertTrue(page.contains("attachVariableListener(\"q1\", l)"));
		// With q1 = 2 the server filter of page 3 fails, so asking for page 3 lands on page four,
		// where q6 is left out by the same kind of filter.
		String next = post(client, session, "q1", "2", "__page", "2", "__requestpage", "3").body();
		assertFalse(next.contains("Page three"));
		assertTrue(next.contains("Page four"));
		assertFalse(next.contains("After yes"));
		// the server's ignore_if in a text, and a link carrying the PIN
		assertFalse(next.contains("Left out"));
		assertTrue(next.contains("Kept in"));
		assertFalse(next.contains("IGNORE_IF"));
		// The LINK's data "pin=$__pin" is filled in with the respondent's PIN and appended to its
		// target as a query string.
		assertEquals("document.location.href='next.html?pin=pin4';", Jsoup.parse(next).select("input[value=\"Go on\"]").attr("onclick"));
	}

	@Test
	public void asynchronousRequestAnswersWithOneElement() throws Exception {
		String p = app.project("PIN", DbProjectConfiguration.STATUS_ONLINE, QML);
		app.pins(p, "pin5");
		HttpClient client = client();
		String session = login(client, p, "pin5");
		get(client, session);
		// Asking for the page it posts from stores q1 = 2 and stays on page 2.
		post(client, session, "q1", "2", "__page", "2", "__requestpage", "2");
		// With __async=true and an id, the runtime answers only that question's element, with no
		// page around it and no other question.
		String body = get(client, session + "?__async=true&id=q1").body();
		assertTrue(body, body.startsWith("<div class=\"question CV\" id=\"q1\""));
		assertFalse(body.contains("<html"));
		assertFalse(body.contains("q2a"));
		assertTrue(Jsoup.parse(body).getElementById("q1-2").hasAttr("checked"));
	}

	@Test
	public void offlineProjectPreviewKeepsAnswersInTheSession() throws Exception {
		// An offline project is run as a preview.
		String p = app.project("PIN", DbProjectConfiguration.STATUS_OFFLINE, QML);
		app.pins(p, "pin6");
		HttpClient client = client();
		assertTrue(get(client, app.base + p + "/index.qml").body().contains("class=\"preview\""));
		String session = login(client, p, "pin6");
		assertTrue(get(client, session).body().contains("id=\"q1-1\""));
		assertTrue(post(client, session, "q1", "1", "q3", "kept", "__page", "2", "__requestpage", "3").body().contains("Page three"));
		Document back = Jsoup.parse(post(client, session, "__page", "3", "__requestpage", "2").body());
		assertTrue(back.getElementById("q1-1").hasAttr("checked"));
		assertEquals("kept", back.getElementById("q3-TE").val());
		// The preview keeps answers in the session only: the project's table has no rows, and it
		// does not even have a q1 column.
		assertEquals("0", WebappHarness.query("SELECT count(*) FROM `" + p + "`"));
		assertEquals("0", WebappHarness.query("SELECT count(*) FROM information_schema.columns WHERE table_schema='qtafi' AND table_name=? AND column_name='q1'", p));
	}

	@Test
	public void folderConfiguredProjectPastItsEndShowsTheFinishedPage() throws Exception {
		// The project's end lies in the past, so the runtime answers with its finished page in the
		// full HTML template.
		String body = get(client(), folders.base + folderProject("<end>01.01.2000</end>") + "/index.qml").body();
		assertTrue(body.contains("This survey has ended"));
		assertTrue(body.contains("<html"));
	}

	/** doFinished sets its own preview flag, so the finished page never takes the one a setup page left */
	@Test
	public void finishedPageAfterAPreviewIsNoPreview() throws Exception {
		// One project starts in the future and one has already ended; each is fetched with a fresh
		// client.
		String setup = folderProject("<start>01.01.2999</start>");
		String ended = folderProject("<end>01.01.2000</end>");
		assertTrue(get(client(), folders.base + setup + "/index.qml").body().contains("class=\"preview\""));
		assertFalse(get(client(), folders.base + ended + "/index.qml").body().contains("class=\"preview\""));
	}

	@Test
	public void resourcesFolderRedirectAndLanguage() throws Exception {
		String p = app.project("PIN", DbProjectConfiguration.STATUS_ONLINE, QML);
		// Files are put straight into the project's folder, next to its index.qml.
		Files.writeString(WebappHarness.dir(p).resolve("style.css"), "body { color: green; }");
		Files.writeString(WebappHarness.dir(p).resolve("index_en.qml"), QML.replace("Welcome", "Hello"));
		HttpResponse<String> css = get(client(), app.base + p + "/style.css");
		assertEquals(200, css.statusCode());
		assertEquals("body { color: green; }", css.body());
		int open = 0; // the file the web app (in this process) has served is closed again
		// Each descriptor in /proc/self/fd links to what it has open, so a canonical path equal to
		// the real path of style.css means the file is still open; this relies on Linux and on the
		// web app running in this JVM.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			open += fd.getCanonicalFile().equals(WebappHarness.dir(p).resolve("style.css").toRealPath().toFile()) ? 1 : 0;
		}
		assertEquals(0, open);
		// A request for the project folder itself redirects to its index.qml.
		assertTrue(redirect(get(client(), app.base + p + "/")).endsWith("/qtafi/projects/" + p + "/index.qml"));
		assertTrue(get(client(), app.base + p + "/index.qml", "Accept-Language", "en").body().contains("Hello"));
		// The lang parameter outranks the Accept-Language header.
		assertTrue(get(client(), app.base + p + "/index.qml?lang=en", "Accept-Language", "de").body().contains("Hello"));
		// No index_de.qml exists, so German falls back to index.qml.
		String german = get(client(), app.base + p + "/index.qml", "Accept-Language", "de").body();
		assertTrue(german.contains("Welcome"));
		assertFalse(german.contains("Hello"));
		// a file imported with its parameters filled in, a question imported from another project
		String other = app.folder(QML);
		Files.writeString(WebappHarness.dir(other).resolve(".questionnaire"), "<qtafi><codebook><Page><children><HL id=\"s\"><text>Shared</text></HL></children></Page></codebook></qtafi>");
		Files.writeString(WebappHarness.dir(p).resolve("part.xml"), "<HL><text>Hi WHO</text></HL>");
		// importparam replaces WHO in part.xml with all, so its text becomes "Hi all".
		Files.writeString(WebappHarness.dir(p).resolve("imports.qml"), QML.replace("<HL id=\"welcome\"><text>Welcome</text></HL>",
				"<HL id=\"welcome\" importfile=\"part.xml\" importparam=\"WHO=all\"/><HL id=\"s\" import=\"" + other + "::/qtafi/codebook/Page/children/HL\"/>"));
		String imported = get(client(), app.base + p + "/imports.qml").body();
		assertTrue(imported.contains("Hi all"));
		assertTrue(imported.contains("Shared"));
	}

	@Test
	public void moreThanTwentyFailedLoginsBlockTheAddress() throws Exception {
		String p = app.project("PIN", DbProjectConfiguration.STATUS_ONLINE, QML);
		// No PIN was created for this project, so every attempt fails.
		HttpClient client = client();
		// Twenty-one attempts, e.g. "no0" to "no20", each still answer with the login form and its
		// error.
		for (int i = 0; i < 21; i++) {
			assertTrue(post(client, app.base + p + "/index.qml?login", "__pin", "no" + i).body().contains("Wrong PIN"));
		}
		// Once the limit is passed, even a plain GET of the login page is refused for this
		// address.
		assertTrue(get(client, app.base + p + "/index.qml").body().contains("IP blocked"));
	}

	@Test
	public void missingFileAnswersFileNotFoundThroughTheTemplate() throws Exception {
		String p = app.project("PIN", DbProjectConfiguration.STATUS_ONLINE, QML);
		// A file the project does not have is answered with a page, not a bare error.
		String body = get(client(), app.base + p + "/missing.qml").body();
		assertTrue(body.contains("File not found"));
		assertTrue(body.contains("<html dir=\"ltr\">"));
	}
}
