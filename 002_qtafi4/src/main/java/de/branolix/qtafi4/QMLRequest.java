/*
 * Wraps one HTTP request and resolves it to a survey project and a QML file. The constructor
 * splits the URI into project name and file, takes a session id from an optional Base64 segment in
 * the file name, and picks the locale. It parses the localized QML file or falls back to the plain
 * one, and records FILE_NOT_FOUND instead of throwing when neither exists. recodeUrl rebuilds the
 * URL with the session id encoded again, and the processor uses it as the action path and redirect
 * target.
 */
package de.branolix.qtafi4;

import de.branolix.qtafi4.persistence.ColumnRegistry;
import de.branolix.qtafi4.qml.QMLDocument;

import java.io.FileNotFoundException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;

public class QMLRequest {

    /**
     * Session attribute key under which the chosen Locale is stored and looked up.
     */
    public static String sessionLangAttribute = "javax.servlet.jsp.jstl.fmt.locale.session";
    private final ProjectConfigurationFactory configurationFactory;
    private final HttpServletRequest request;
    public final String rootpath;
    private String sessionId = "";
    private ProjectConfiguration project;
    private String requestfile;
    private ColumnRegistry columnregistry;
    private QMLDocument document;
    private SurveyError error = SurveyError.OK;
    /**
     * Replaced in the constructor by setLocale.
     */
    private Locale locale = Locale.GERMAN;

    public QMLRequest(HttpServletRequest request, ProjectConfigurationFactory factory) throws FileNotFoundException {

    this.request = request;
    this.configurationFactory = factory;
    // replaceFirst treats rootpath, and later projectname, as regular expressions.
    this.rootpath = request.getServletContext().getInitParameter("http-root-path").toLowerCase();

    String uri = request.getRequestURI(); // /roottpath/projectname/filename
    System.out.println("uri " + uri);

    // With rootpath "/survey" and URI "/survey/demo/page2.qml", relativepath is "/demo/page2.qml",
    // projectname "demo", projecturl "/page2.qml" and pos 6.
    String relativepath = uri.replaceFirst(this.rootpath, ""); // /projectname/filename
    String projectname = relativepath;
    if (relativepath.startsWith("/")) {
        projectname = projectname.substring(1);
    }
    // Without a slash after it, the whole rest is the project name.
    int slash = projectname.indexOf("/");
    projectname = projectname.substring(0, slash < 0 ? projectname.length() : slash);

    String projecturl = relativepath.replaceFirst(projectname + "/", ""); // /filename.qml
    int pos = projecturl.lastIndexOf(".qml");

    // locale
    this.setLocale();
    String localerequestfile;

    this.project = this.configurationFactory.getProjectConfiguration(projectname);

    this.document = new QMLDocument();
    // no file -> index.qml
    if (pos < 0) {
        this.requestfile = "/index";
        // E.g. language "en" tries "/index_en.qml" before "/index.qml".
        localerequestfile = this.requestfile + "_" + this.locale.getLanguage().toLowerCase() + ".qml";

        if (project.projectResourceExists(localerequestfile)) {
        this.document.parse(project.getProjectResource(localerequestfile));
        } else if (project.projectResourceExists(this.requestfile + ".qml")) {
        this.document.parse(project.getProjectResource(this.requestfile + ".qml"));
        } else {
        this.error = SurveyError.FILE_NOT_FOUND;
        }

    } else {

        this.requestfile = projecturl.substring(0, pos);

        // For "/page2.<id>.qml" the first dot, at index 6, splits "/page2" from the Base64 session
        // segment, which is decoded and then dropped from the file name.
        int start = this.requestfile.indexOf(".");
        if (start > 0) {
        String base64id = this.requestfile.substring(start + 1);
        this.decodeSession(base64id);
        // Löschen des base64elements
        this.requestfile = this.requestfile.substring(0, start);
        }


        localerequestfile = this.requestfile + "_" + this.locale.getLanguage().toLowerCase() + ".qml";

        // A path with a ".." segment is reported as not found before any resource lookup.
        if (!isWithinProject(this.requestfile)) {
        this.error = SurveyError.FILE_NOT_FOUND;
        } else if (project.projectResourceExists(localerequestfile)) {
        System.out.println("locale " + localerequestfile);
        this.document.parse(project.getProjectResource(localerequestfile));
        } else {
        if (project.projectResourceExists(this.requestfile + ".qml")) {
            System.out.println("default " + this.requestfile);
            this.document.parse(project.getProjectResource(this.requestfile + ".qml"));
        } else  {
            this.error = SurveyError.FILE_NOT_FOUND;
        }
        }
    }

    this.columnregistry = new ColumnRegistry();

    System.out.println("recode " + this.recodeUrl());
    }

    /**
     * Splits on slash and backslash and rejects only segments equal to "..": "/a/../b" fails while
     * "/a..b" passes.
     */
    private static boolean isWithinProject(String path) {
    for (String segment : path.split("[/\\\\]")) {
        if (segment.equals("..")) {
        return false;
        }
    }
    return true;
    }

    /**
     * Project URL of the file without session segment or extension.
     */
    public String getUrl() {
    return this.rootpath + "/" + this.project.getProjectName() + this.requestfile;
    }

    /**
     * Reads the field directly, so unlike getSessionId it never creates an id; bytes use the
     * platform default charset.
     */
    public String encodeSession() {
    byte[] encoded = Base64.encodeBase64(this.sessionId.getBytes());
    return new String(encoded);
    }

    private void decodeSession(String base64id) {
    byte[] decoded = Base64.decodeBase64(base64id);
    this.sessionId = new String(decoded);
    }

    /**
     * Reverses the constructor's parsing: "/survey" + "/" + "demo" + "/page2" + "." + encoded id +
     * ".qml" parses back to the same file and session id.
     */
    public String recodeUrl() {
    String base64id = this.encodeSession();
    return this.rootpath + "/" + this.project.getProjectName() + this.requestfile + "." + base64id + ".qml";
    }

    /**
     * Order of precedence: the lang parameter, which is also stored in the session so later
     * requests keep it, then the session value, then the request's Accept-Language locale.
     */
    private void setLocale() {
    if (this.request.getParameter("lang") != null) {
        this.locale = Locale.forLanguageTag(this.request.getParameter("lang"));
        System.out.println("Locale from paramenter " + this.locale);
        this.request.getSession().setAttribute(sessionLangAttribute, this.locale);
    } else if (this.request.getSession().getAttribute(sessionLangAttribute) != null) {
        this.locale = (Locale) this.request.getSession().getAttribute(sessionLangAttribute);
        System.out.println("Locale from session " + this.locale);
    } else {
        this.locale = this.request.getLocale();
        System.out.println("Locale from request " + this.locale);
    }
    }

    public void setLocale(Locale locale) {
    this.locale = locale;
    }

    public ProjectConfigurationFactory getConfigurationFactory() {
    return this.configurationFactory;
    }

    public Locale getLocale() {
    return this.locale;
    }

    public String getLanguage() {
    return this.locale.getLanguage();
    }

    public QMLDocument getQMLDocument() {
    return this.document;
    }

    public ColumnRegistry getColumnRegistry() {
    return this.columnregistry;
    }

    public HttpServletRequest getHttpRequest() {
    return this.request;
    }

    public void newSessionId() {
    this.sessionId = UUID.randomUUID().toString();
    }

    /**
     * Creates a random UUID when the id has fewer than two characters, such as the initial empty
     * value, and keeps it for later calls.
     */
    public String getSessionId() {
    if (this.sessionId.length() < 2) {
        this.sessionId = UUID.randomUUID().toString();
    }
    return this.sessionId;
    }

    public ProjectConfiguration getProjectConfiguration() {
    return this.project;
    }

    public void setError(SurveyError surveyError) {
    this.error = surveyError;
    }

    public SurveyError getError() {
    return this.error;
    }

    public boolean isPostRequest() {
    return this.request.getMethod().equalsIgnoreCase("post");
    }

    public boolean isAsynchron() {
    // True only when __async equals exactly "true", case-sensitive.
    return this.request.getParameter("__async") != null ? (this.request.getParameter("__async").equals("true") ? true : false) : false;
    }

    public String getRequestfile() {
    return requestfile;
    }

    @Override
    public String toString() {

    // Lists request attributes, not parameters, as name=value; pairs.
    StringBuffer buf = new StringBuffer();
    Enumeration<String> names = this.request.getAttributeNames();
    String name;
    while (names.hasMoreElements()) {
        name = names.nextElement();
        buf.append(name + "=" + this.request.getAttribute(name) + ";");
    }
    return buf.toString();
    }

}
