/*
 * Checked exception that carries a numeric failure type, INVALID_CREDENTIALS or
 * CONFIGURATION_ERROR, which callers read back through getType.
 */
package de.branolix.qtafi4.auth;

public class AuthenticationError extends Exception {

	private static final long serialVersionUID = 1L;

	public final static int INVALID_CREDENTIALS = 1;
	public final static int CONFIGURATION_ERROR = 2;
	
	private int type;
	
	public AuthenticationError(int type) {
		this.type = type;
	}
	
	public int getType() {
		return type;
	}
}
