package de.evsania.qtafi.surveymanager.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.rap.rwt.service.ServiceHandler;

public class DataDownloadService implements ServiceHandler {
	public static final String DOWNLOAD_SERVICE = "downloadDataService";
	public static final String DATA_ID = "dataid";
	private static DataDownloadService instance;
	
	public static DataDownloadService getInstance () {
 		if (instance == null) {
 			instance = new DataDownloadService();
 		}
 		return instance;
 	}
	
	/**
	 * Maps a download id to its pending callback, and each id is served at most once. Requests and
	 * sessions use it at the same time, so every access is synchronized.
	 */
	private Map<String,DownloadCallback> downloads = Collections.synchronizedMap(new HashMap<>());
	private DataDownloadService () {}

	public interface DownloadCallback {
		public void service(OutputStream os);
		public String filename();
	}
	
	public void addDownload (String id,DownloadCallback dd) {
		this.downloads.put(id,dd);
	}
	
	public void service(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		// A missing or unknown dataid finds no callback, so the response gets no body.
		String dataid = request.getParameter(DATA_ID);
		// Taken out in one step before writing, so a second request with the same id finds nothing.
		DownloadCallback dc = this.downloads.remove(dataid);
		if (dc != null) {
			
			response.setContentType("application/octet-stream");									
			response.setContentLength(-1);					
			response.setHeader("Content-Disposition", "attachment; filename=\""+dc.filename()+"\"");	
			
			OutputStream os = response.getOutputStream();										
			
			// The callback writes the whole body, and the stream is flushed and closed only after
			// it returns.
			dc.service(os);
			os.flush();
			os.close();
		}
	}
}
