/*
 * Drives each survey HTTP request from project checks through authentication to a rendered page.
 * setDataSource must be called before init, which configures the static Velocity engine and builds
 * the SQL communicator, SQL log and authentication manager over that data source; doHttp and
 * doAsynchron rely on all three. doHttp picks a path from the request error, the incident count
 * and the project runtime. Each page method runs the same pipeline: preprocess the request's QML
 * document, XSL-transform it, postprocess it, write it out as text and merge that text as body
 * into template.vm. doAsynchron instead returns one transformed element or a short status text.
 */
package de.branolix.qtafi4;

import de.branolix.qtafi4.auth.Authentication;
import de.branolix.qtafi4.auth.AuthenticationError;
import de.branolix.qtafi4.auth.AuthenticationManager;
import de.branolix.qtafi4.auth.AuthenticationToken;
import de.branolix.qtafi4.data.AnonymUser;
import de.branolix.qtafi4.data.SurveyUser;
import de.branolix.qtafi4.data.User;
import de.branolix.qtafi4.log.IncidentType;
import de.branolix.qtafi4.log.Phase;
import de.branolix.qtafi4.log.SQLLog;
import de.branolix.qtafi4.persistence.SQLCommunicator;
import de.branolix.qtafi4.postprocessor.Postprocessor;
import de.branolix.qtafi4.qml.Preprocessor;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

public class QMLProcessor {

    /**
     * Number of authentication incidents a client may have before it is blocked; the checks use a
     * strict greater-than, so with 20 logged incidents a request still passes and a 21st blocks
     * it.
     */
    static final int MAX_INCIDENT_COUNT = 20;
    /**
     * Created once and shared by every request this processor handles.
     */
    private final Preprocessor preprocessor;
    private final Postprocessor postprocessor;
    /**
     * Must be set through setDataSource before init; the three fields below stay null until init
     * runs, so doHttp or doAsynchron called earlier would throw a NullPointerException.
     */
    private DataSource dataSource;
    private SQLCommunicator communicator;
    private SQLLog log;
    private AuthenticationManager authenticationmanager;

    public QMLProcessor() {

    this.preprocessor = new Preprocessor();
    this.postprocessor = new Postprocessor();
    }

    public void setDataSource(DataSource dataSource) {

    this.dataSource = dataSource;
    }

    /**
     * Velocity.init configures the single static engine, so every later Velocity.getTemplate call
     * in this class resolves template.vm under the real file path of the template-path init
     * parameter.
     */
    public void init(FilterConfig config) {

    Properties p = new Properties();
    p.setProperty("resource.loader", "file");
    p.setProperty("file.resource.loader.class", "org.apache.velocity.runtime.resource.loader.FileResourceLoader");
    p.setProperty("file.resource.loader.path", config.getServletContext().getRealPath(config.getServletContext().getInitParameter("template-path")));
    p.setProperty("input.encoding", "UTF-8");
    p.setProperty("output.encoding", "UTF-8");
    // Velocity's own logging goes to the log4j category named velocity.
    p.put("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.SimpleLog4JLogSystem");
    p.put("runtime.log.logsystem.log4j.category", "velocity");
    p.put("runtime.log.logsystem.log4j.logger", "velocity");
    Velocity.init(p);
    // Built after the engine setup, and all three share the data source injected through
    // setDataSource.
    this.communicator = new SQLCommunicator(this.dataSource);
    this.log = new SQLLog(this.dataSource);
    this.authenticationmanager = new AuthenticationManager(this.communicator);
    }

    public void doHttp(QMLRequest request, HttpServletResponse response) throws IOException, ServletException {

    request.getHttpRequest().setCharacterEncoding("utf-8");

    // Project Error
    if (request.getError() == SurveyError.PROJECT_ERROR) {
        this.doError(request, response, new AnonymUser(), new ErrorMessage("Not found"));
        return;
    }

    // Project state is prepared and the request is logged before the IP check, so requests from
    // blocked clients are still recorded.
    String projectname = request.getProjectConfiguration().getProjectName();
    this.communicator.init(projectname);
    this.log.init(projectname);
    this.log.logRequest(request, projectname);

    // IP Error
    if (this.log.getIncidentCount(request, IncidentType.AUTHENTICATIONERROR, projectname) > MAX_INCIDENT_COUNT) {
        // Blocking is tested before the missing-file check, so a blocked client sees "IP blocked"
        // even for an unknown file.
        this.doError(request, response, new AnonymUser(), new ErrorMessage("IP blocked"));
        return;
    }

    // file not found
    if (request.getError() == SurveyError.FILE_NOT_FOUND) {
        this.doError(request, response, new AnonymUser(), new ErrorMessage("File not found"));
        return;
    }

    // setup
    if (request.getProjectConfiguration().getRuntime() == Runtime.SETUP) {
        // In setup, a query string longer than one character (e.g. "id=1", but not "a" or none)
        // counts as a login attempt; otherwise an authenticated user gets the session-backed
        // preview, and no answers are written to the database.
        Authentication authentication = this.authenticationmanager.getAuthentication(request);
        if (request.getHttpRequest().getQueryString() != null && request.getHttpRequest().getQueryString().length() > 1) {
        this.doLogin(request, response, authentication);
        } else {
        if (!authentication.isAuthenticated()) {
            this.doAnonym(request, response, new AnonymUser());
        } else {
            // The principal must be a SurveyUser; it is updated from the request via write before
            // the preview renders it.
            SurveyUser user = (SurveyUser) authentication.getPrincipal();
            user.write(request);
            this.doPreview(request, response, user);
        }
        }
        return;
    }

    // terminated
    if (request.getProjectConfiguration().getRuntime() == Runtime.TERMINATED) {
        // Terminated projects render finished.xsl for an anonymous user without checking
        // authentication.
        this.doFinished(request, response, new AnonymUser());
        return;
    }

    // online
    Authentication authentication = this.authenticationmanager.getAuthentication(request);
    if (request.getHttpRequest().getQueryString() != null && request.getHttpRequest().getQueryString().length() > 1) {
        authentication = this.authenticationmanager.newAuthentication(request);
        this.authenticationmanager.logout();
        this.doLogin(request, response, authentication);
        return;
    }

    if (!authentication.isAuthenticated()) {
        this.doAnonym(request, response, new AnonymUser());
    } else {
        SurveyUser user = (SurveyUser) authentication.getPrincipal();
        user.write(request);
        this.doAuthenticated(request, response, user);
        // registerColumns runs after doAuthenticated, so it sees the request's column registry as
        // the rendering left it.
        this.communicator.registerColumns(request.getColumnRegistry(), request.getProjectConfiguration().getProjectName());
    }
    }

    /**
     * Builds a token from the request and logs a new authentication in with it; on success it
     * redirects to recodeUrl, the current file's URL with the encoded session id, so the follow-up
     * GET renders the page as a logged-in user. The authentication argument is replaced before
     * use.
     */
    private void doLogin(QMLRequest request, HttpServletResponse response, Authentication authentication) throws IOException, ServletException {
    
    String projectname = request.getProjectConfiguration().getProjectName();
    AuthenticationToken token = new AuthenticationToken(request);

    try {
        authentication = this.authenticationmanager.newAuthentication(request);
        this.authenticationmanager.login(authentication, token);

        SurveyUser user = (SurveyUser) authentication.getPrincipal();

        response.sendRedirect(request.recodeUrl());
    } catch (AuthenticationError err) {
        
        // only failed form submissions count as incidents
        if (request.isPostRequest()) {
        // The logged incident is what doHttp and doAsynchron count against MAX_INCIDENT_COUNT.
        request.setError(SurveyError.AUTHENTICATIONERROR);
        this.log.logIncident(request, IncidentType.AUTHENTICATIONERROR, Phase.AUTHENTICATION, projectname);
        }

        // Password error
        this.doAnonym(request, response, new AnonymUser());
    }
    }

    /**
     * Answers an asynchronous call with one element of the rendered page, or with a plain status
     * word on refusal while the HTTP status stays the default. Unlike doHttp it neither logs the
     * request nor checks for a missing file, and setup and terminated projects get only the words
     * SETUP and TERMINATED.
     */
    public void doAsynchron(QMLRequest request, HttpServletResponse response) throws IOException, ServletException {

    String projectname = request.getProjectConfiguration().getProjectName();
    response.setContentType("text/html");
    response.setCharacterEncoding("utf-8");

    // Max incident count exceeded
    if (this.log.getIncidentCount(request, IncidentType.AUTHENTICATIONERROR, projectname) > MAX_INCIDENT_COUNT) {
        response.getWriter().append("Max incident count ERROR");
        return;
    }

    // setup
    if (request.getProjectConfiguration().getRuntime() == Runtime.SETUP) {
        response.getWriter().append("SETUP");
        return;
    }

    // terminated
    if (request.getProjectConfiguration().getRuntime() == Runtime.TERMINATED) {
        response.getWriter().append("TERMINATED");
        return;
    }

    // authenticate
    SurveyUser data;
    Authentication authentication = this.authenticationmanager.getAuthentication(request);
    if (!authentication.isAuthenticated()) {
        response.getWriter().append("Authentication ERROR");
        return;
    }

    data = (SurveyUser) authentication.getPrincipal();
    data.write(request);
    // The id parameter names the element to build and later to cut out; without it the call ends
    // with an error text.
    String asyncid = request.getHttpRequest().getParameter("id") ;

    if (asyncid == null) {
        response.getWriter().append("no async id ERROR");
        return;
    }

    // buildId is used in place of process and is given the element id.
    this.preprocessor.buildId(request, data, asyncid);
    
    String formatter = "main.xsl";
    if (request.getQMLDocument().pagedir.equals("rtl"))
        formatter = "main-rtl.xsl";

    // The whole page is transformed before the stored answers are read and postprocessed; the
    // final transform through isolate_id.xsl then writes only the element with the requested id
    // straight to the response.
    request.getQMLDocument().transform(
        request.getHttpRequest().getServletContext().getRealPath("/WEB-INF/formatter/" + formatter),
        "locale", request.getLanguage(),
        "mode", request.getProjectConfiguration().getAuthentication().toString(),
        "action-path", request.recodeUrl(),
        "max-page", data.getValue("__maxpage").toString(),
        "page", data.getValue("__page").toString());

    this.communicator.read(data, request.getProjectConfiguration().getProjectName());
    this.postprocessor.process(request, data);

    request.getQMLDocument().transform(response.getWriter(), request.getHttpRequest().getServletContext().getRealPath("/WEB-INF/formatter/isolate_id.xsl"), "element-id", asyncid);
    }

    /**
     * Renders the message text, or "Unknown error" when error is null, as the template body with
     * preview off.
     */
    public void doError(QMLRequest request, HttpServletResponse response, User data, ErrorMessage error) throws IOException, ServletException {

    response.setContentType("text/html");
    response.setCharacterEncoding("utf-8");

    StringWriter sw = new StringWriter();
    if (error != null) {
        sw.append(error.toString());
    } else {
        sw.append("Unknown error");
    }
    // one context per request: the processor serves all requests at once
    VelocityContext context = new VelocityContext();
    context.put("body", sw.getBuffer());
    context.put("preview", false);
    // The request creates its QMLDocument in its constructor even when the file was not found, so
    // pagedir can be read here.
    context.put("pagedir", request.getQMLDocument().pagedir);

    Template template = null;
    try {
        template = Velocity.getTemplate("template.vm");
        template.merge(context, response.getWriter());
    } catch (Exception e) {
    }
    }

    /**
     * Uses finished.xsl without XSL parameters; after that transform the document is written out
     * by transform(sw, null) and wrapped in the template.
     */
    private void doFinished(QMLRequest request, HttpServletResponse response, User data) throws IOException, ServletException {
    response.setContentType("text/html");
    response.setCharacterEncoding("utf-8");
    this.preprocessor.process(request, data);
    request.getQMLDocument().transform(request.getHttpRequest().getServletContext().getRealPath("/WEB-INF/formatter/finished.xsl"));
    this.postprocessor.process(request, data);

    StringWriter sw = new StringWriter();
    request.getQMLDocument().transform(sw, null);

    VelocityContext context = new VelocityContext();
    context.put("body", sw.getBuffer());
    context.put("preview", false);
    context.put("pagedir", request.getQMLDocument().pagedir);

    Template template = null;
    try {
        template = Velocity.getTemplate("template.vm");
        template.merge(context, response.getWriter());
    } catch (Exception e) {

    }
    }

    private void doSetup(QMLRequest request, HttpServletResponse response, User data) throws IOException, ServletException {
    response.setContentType("text/html");
    response.setCharacterEncoding("utf-8");
    this.preprocessor.process(request, data);
    request.getQMLDocument().transform(request.getHttpRequest().getServletContext().getRealPath("/WEB-INF/formatter/setup.xsl"));
    this.postprocessor.process(request, data);

    StringWriter sw = new StringWriter();
    request.getQMLDocument().transform(sw, null);

    VelocityContext context = new VelocityContext();
    context.put("body", sw.getBuffer());
    context.put("preview", false);
    context.put("pagedir", request.getQMLDocument().pagedir);

    Template template = null;
    try {
        template = Velocity.getTemplate("template.vm");
        template.merge(context, response.getWriter());
    } catch (Exception e) {
    }
    }

    /**
     * Renders the page for a visitor who is not logged in, passing locale, authentication mode,
     * action path and the anonymous user's page counters to the formatter; preview is on only
     * while the project is in SETUP.
     */
    private void doAnonym(QMLRequest request, HttpServletResponse response, User data) throws IOException, ServletException {

    response.setCharacterEncoding("utf-8");
    response.setContentType("text/html");
    this.preprocessor.process(request, data);
    
    // A document whose pagedir is "rtl" gets main-rtl.xsl; any other value uses main.xsl.
    String formatter = "main.xsl";
    if (request.getQMLDocument().pagedir.equals("rtl"))
        formatter = "main-rtl.xsl";

    request.getQMLDocument().transform(
        request.getHttpRequest().getServletContext().getRealPath("/WEB-INF/formatter/" + formatter),
        "locale", request.getLanguage(),
        "mode", request.getProjectConfiguration().getAuthentication().toString(),
        "action-path", request.recodeUrl(),
        "max-page", data.getValue("__maxpage").toString(),
        "page", data.getValue("__page").toString());
    this.postprocessor.process(request, data);

    StringWriter sw = new StringWriter();
    request.getQMLDocument().transform(sw, null);

    VelocityContext context = new VelocityContext();
    context.put("body", sw.getBuffer());

    if (request.getProjectConfiguration().getRuntime() == Runtime.SETUP) {
        context.put("preview", true);
    } else {
        context.put("preview", false);
    }
    context.put("pagedir", request.getQMLDocument().pagedir);

    Template template = null;
    try {
        // The two-argument getTemplate names UTF-8 explicitly; the one-argument calls elsewhere
        // use the input.encoding that init set to UTF-8.
        template = Velocity.getTemplate("template.vm", "UTF-8");
        template.merge(context, response.getWriter());
    } catch (Exception e) {
        e.printStackTrace();
    }
    }

    /**
     * Preview keeps answers in the HTTP session rather than the database: the user's values are
     * stored as string attributes, then every session attribute is read back into the user, so
     * values from earlier preview requests and other session attributes, such as the stored
     * language, come back as strings.
     */
    private void doPreview(QMLRequest request, HttpServletResponse response, User data) throws IOException, ServletException {
    HttpSession session = request.getHttpRequest().getSession();
    this.writeSessionData(session, data);
    response.setContentType("text/html");
    response.setCharacterEncoding("utf-8");
    this.readSessionData(session, data);
    this.preprocessor.process(request, data);

    String formatter = "main.xsl";
    if (request.getQMLDocument().pagedir.equals("rtl"))
        formatter = "main-rtl.xsl";

    request.getQMLDocument().transform(
        request.getHttpRequest().getServletContext().getRealPath("/WEB-INF/formatter/" + formatter),
        "locale", request.getLanguage(),
        "mode", request.getProjectConfiguration().getAuthentication().toString(),
        "action-path", request.recodeUrl(),
        "max-page", data.getValue("__maxpage").toString(),
        "page", Integer.toString(data.getIntValue("__page")));
    // The timestamp is set after the transform, so only the postprocessor and later steps see it.
    data.setValue("__timestamp", System.currentTimeMillis());
    this.postprocessor.process(request, data);

    StringWriter sw = new StringWriter();
    request.getQMLDocument().transform(sw, null);
    
    VelocityContext context = new VelocityContext();
    context.put("body", sw.getBuffer());
    context.put("preview", true);
    context.put("pagedir", request.getQMLDocument().pagedir);

    Template template = null;
    try {
        template = Velocity.getTemplate("template.vm", "UTF-8");
        template.merge(context, response.getWriter());
    } catch (Exception e) {

    }
    }

    /**
     * Stores each value by its toString, so types are lost: a number 3 comes back through
     * readSessionData as the string "3".
     */
    private void writeSessionData(HttpSession session, User user) {

    Set<String> keys = user.toMap().keySet();
    for (String key : keys) {
        String val = user.getValue(key).toString();
        session.setAttribute(key, val);
    }
    }

    /**
     * Copies every session attribute into the user, including attributes that writeSessionData did
     * not set.
     */
    private void readSessionData(HttpSession session, User user) {
    Enumeration<String> keys = session.getAttributeNames();
    String key;
    String val;
    while (keys.hasMoreElements()) {
        key = keys.nextElement();
        val = session.getAttribute(key).toString();
        user.setValue(key, val);
    }
    }

    /**
     * Writes the user's current values to the project's tables first, then reads the stored record
     * back into the user, so the page is built from the saved state.
     */
    private void doAuthenticated(QMLRequest request, HttpServletResponse response, User data) throws IOException, ServletException {

    this.communicator.write(data, request.getProjectConfiguration().getProjectName());
    response.setContentType("text/html");
    response.setCharacterEncoding("utf-8");
    this.communicator.read(data, request.getProjectConfiguration().getProjectName());
    this.preprocessor.process(request, data);

    String formatter = "main.xsl";
    if (request.getQMLDocument().pagedir.equals("rtl"))
        formatter = "main-rtl.xsl";

    request.getQMLDocument().transform(
        request.getHttpRequest().getServletContext().getRealPath("/WEB-INF/formatter/" + formatter),
        "locale", request.getLanguage(),
        "mode", request.getProjectConfiguration().getAuthentication().toString(),
        "action-path", request.recodeUrl(),
        "max-page", data.getValue("__maxpage").toString(),
        "page", Integer.toString(data.getIntValue("__page")));
    data.setValue("__timestamp", System.currentTimeMillis());
    this.postprocessor.process(request, data);

    StringWriter sw = new StringWriter();
    request.getQMLDocument().transform(sw, null);

    VelocityContext context = new VelocityContext();
    context.put("body", sw.getBuffer());
    context.put("preview", false);
    context.put("pagedir", request.getQMLDocument().pagedir);

    Template template = null;
    try {
        template = Velocity.getTemplate("template.vm", "UTF-8");
        template.merge(context, response.getWriter());
    } catch (Exception e) {

    }
    }
}
