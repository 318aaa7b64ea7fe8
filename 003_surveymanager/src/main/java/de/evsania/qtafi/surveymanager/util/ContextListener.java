/*
 * Keeps the web application's ServletContext in a public static field from context startup until
 * shutdown, when it is set back to null.
 */
package de.evsania.qtafi.surveymanager.util;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ContextListener implements ServletContextListener {
		   public static ServletContext servletContext;

		   public void contextInitialized(ServletContextEvent sce) {
		       servletContext = sce.getServletContext();
		       
		   }

		   public void contextDestroyed(ServletContextEvent sce) {
	
		      servletContext = null;
		   }
		   }
