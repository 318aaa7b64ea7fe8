/*
 * Serves static files straight from a survey project's resources. doFilter lowercases the URI,
 * strips the root path and passes the request down the chain when the path has no file part or the
 * project has no matching resource. A bare project folder is redirected to its index.qml, and
 * paths with ".." segments get 404. init must run first to set rootpath, and the project
 * configuration factory must be injected through its setter.
 */
package de.branolix.qtafi4;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class ResourceFilter implements Filter {

    private String rootpath = "";
    private ProjectConfigurationFactory projectConfigurationFactory;

    @Override
    public void init(FilterConfig filter) throws ServletException {

    rootpath = filter.getServletContext().getInitParameter("http-root-path");
    }

    public void setProjectConfigurationFactory(ProjectConfigurationFactory projectConfigurationFactory) {
    this.projectConfigurationFactory = projectConfigurationFactory;
    }

    @Override
    public void destroy() {
    }

    private static boolean isWithinProject(String path) {
    for (String segment : path.split("[/\\\\]")) {
        if (segment.equals("..")) {
        return false;
        }
    }
    return true;
    }

    @Override
    public void doFilter(ServletRequest srequest, ServletResponse sresponse, FilterChain filter) throws IOException, ServletException {

    HttpServletRequest request = (HttpServletRequest) srequest;
    HttpServletResponse response = (HttpServletResponse) sresponse;

    String uri = request.getRequestURI().toLowerCase(); // /roottpath/projectname/filename

    String relativepath = uri.replaceFirst(this.rootpath, ""); // /projectname/filename
    String projectname = relativepath;
    if (relativepath.startsWith("/")) {
        projectname = projectname.substring(1);
    }
    int slash = projectname.indexOf("/");
    // E.g. "/survey/demo" has no slash after "demo" and passes on unchanged, while "/survey/demo/"
    // yields requestfile "/" and a redirect.
    if (slash < 0) { // no projectname
        filter.doFilter(srequest, sresponse);
        return;
    }
    projectname = projectname.substring(0, slash);

    String requestfile = relativepath.replaceFirst(projectname + "/", ""); // /filename.qml

    if (requestfile.equals("/")) {
        response.sendRedirect(this.rootpath + "/" + projectname + "/index.qml");
        return;
    }

    if (!isWithinProject(requestfile)) {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
        return;
    }

    // A null stream means the project has no such resource, so the request goes on down the chain.
    InputStream input = this.projectConfigurationFactory.getProjectConfiguration(projectname).getProjectResource(requestfile);

    if (input != null) {

        try {
            OutputStream output = response.getOutputStream();
            IOUtils.copy(input, output);
            response.flushBuffer();
        } finally {
            // Closing in finally releases the resource stream even when copying to the client
            // fails.
            input.close();
        }

    } else {

        filter.doFilter(srequest, sresponse);
    }
    }

}
