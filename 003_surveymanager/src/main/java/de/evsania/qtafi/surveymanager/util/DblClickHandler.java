/*
 * Handles double-click requests through one instance that getInstance creates on first use. Each
 * request is passed to every registered callback in the order they were added, and the reply is
 * the bytes OK with the stream closed.
 */
package de.evsania.qtafi.surveymanager.util;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.rap.rwt.service.ServiceHandler;

public class DblClickHandler implements ServiceHandler {
	public static final String DBLCLICK = "dblclick";
	private static DblClickHandler instance;
	
	public static DblClickHandler getInstance () {
 		if (instance == null) {
 			instance = new DblClickHandler();
 		}
 		return instance;
 	}
	
	private List<DblClickCallback> callbacks = new Vector<>();
	
	public interface DblClickCallback {
		public void dblClicked (HttpServletRequest req);
	}
	
	public void addDblClickCallback (DblClickCallback dd) {
		this.callbacks.add(dd);
	}
	
	public void service(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		for (DblClickCallback cb : callbacks) {
			cb.dblClicked(request);
		}
		// The reply is written only after every callback returns; an exception from a callback
		// leaves it unsent and passes to the caller.
		response.getOutputStream().write("OK".getBytes());
		response.getOutputStream().flush();
		response.getOutputStream().close();
	}
}
