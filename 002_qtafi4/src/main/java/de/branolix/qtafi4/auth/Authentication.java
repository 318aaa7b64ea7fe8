package de.branolix.qtafi4.auth;

import java.util.HashMap;
import java.util.Map;

import de.branolix.qtafi4.data.User;

/**
 * The authentication state of one request: the session id, whether the
 * respondent is logged in, the user and the PIN used to log in.
 */
public class Authentication {
	private final String id;
	private boolean authenticated;
	private User principal;
	private String credentials;
	private final Map<String, String> properties = new HashMap<String, String>();

	public Authentication(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	public User getPrincipal() {
		return principal;
	}

	public void setPrincipal(User principal) {
		this.principal = principal;
	}

	public String getCredentials() {
		return credentials;
	}

	public void setCredentials(String credentials) {
		this.credentials = credentials;
	}

	public void putProperty(String key, String value) {
		properties.put(key, value);
	}
}
