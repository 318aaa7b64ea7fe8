/*
 * Wraps a QMLRequest for one login attempt and reads the project name once, at construction.
 * Credentials are the request's "__pin" parameter, or null when it is absent.
 */
package de.branolix.qtafi4.auth;

import de.branolix.qtafi4.QMLRequest;

public class AuthenticationToken {
	private final QMLRequest request;
	private final String projectname;
	
	public AuthenticationToken(final QMLRequest request) {
		this.request = request;
		this.projectname = request.getProjectConfiguration()
				.getProjectName();
	}
	
	public QMLRequest getQMLRequest() {
		return request;
	}
	
	public String getProjectName() {
		return projectname;
	}
	
	public String getCredentials() {
		if (request.getHttpRequest().getParameter("__pin") != null) {
			return request.getHttpRequest()
					.getParameter("__pin");
		}
		return null;
	}
}
