/*
 * Holds one survey participant: a fixed number, a pin, optional info and whether they have
 * answered, which is false unless passed.
 */
package de.evsania.qtafi.surveymanager.util;

public class User {
	public final int n;
	public String pin;
	public String info;
	public boolean answered = false;
	public User(int n, String pin, boolean answered) {
		this.n = n;
		this.pin = pin;
		this.answered = answered;
	}
	public User(int n, String pin, String info) {
		super();
		this.n = n;
		this.pin = pin;
		this.info = info;
	}
	public User(int n, String pin, String info, boolean answered) {
		super();
		this.n = n;
		this.pin = pin;
		this.info = info;
		this.answered = answered;
	}
	
	

}
