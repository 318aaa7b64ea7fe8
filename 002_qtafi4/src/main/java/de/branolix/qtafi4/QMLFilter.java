/*
 * A servlet filter that hands every HTTP request to one shared QMLProcessor instead of passing it
 * down the chain, using the processor's asynchronous or normal handler as each request requires.
 * The configuration factory and data source must be set through the setters before the container
 * calls init. init gives the data source to the processor and then initializes it. Each HTTP
 * request gets a session and UTF-8 decoding before it is wrapped together with the factory. Any
 * failure is logged and answered with status 500 if nothing has been sent yet.
 */
package de.branolix.qtafi4;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;

public class QMLFilter implements Filter {

	/**
	 * All requests this filter sees share this one processor instance.
	 */
	private QMLProcessor processor = new QMLProcessor();
	private ProjectConfigurationFactory projectConfigurationFactory;
	private DataSource datasource;
	
	@Autowired
	ServletContext context;

	public QMLFilter() {
		
	}
	
	public void setProjectConfigurationFactory(ProjectConfigurationFactory projectConfigurationFactory) {
		this.projectConfigurationFactory = projectConfigurationFactory;
	}
	

	public void setDataSource (DataSource ds) {
		this.datasource = ds;		
	}
	
	
	@Override
	public void destroy() {

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,FilterChain chain) 
			throws IOException, ServletException {

		if (request instanceof HttpServletRequest) {
			// make sure a session exists
			@SuppressWarnings("unused")
			HttpSession session = ((HttpServletRequest)request).getSession();
					
			try {
				
				// This only takes effect if it runs before the request body or parameters are
				// first read, so it comes before the request is wrapped.
				request.setCharacterEncoding("utf-8");
				
				QMLRequest qmlrequest = new QMLRequest((HttpServletRequest)request,projectConfigurationFactory);
				if (qmlrequest.isAsynchron()) {
					System.out.println("async");
					processor.doAsynchron(qmlrequest, (HttpServletResponse)response);
				} else {
					processor.doHttp(qmlrequest,(HttpServletResponse) response);
				}

			} catch (Exception e) {
				e.printStackTrace();
				// sendError on a committed response throws IllegalStateException, hence the check;
				// after a commit the client keeps whatever output was already sent.
				if (!response.isCommitted()) ((HttpServletResponse) response).sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} else {
			// Only non-HTTP requests travel on down the chain.
			chain.doFilter(request, response);
		}
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
		// setDataSource on this filter must already have been called, so the processor receives a
		// data source before its own init runs.
		processor.setDataSource(datasource);
		processor.init(config);
	}

	
}
