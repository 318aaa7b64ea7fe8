package de.evsania.qtafi.surveymanager.model;

public class Role {

	public final int id;
	public final String name;

	/**
	 * Id and name are the row of the role table and cannot change after construction.
	 */
	public Role(int id, String name) {
		this.id = id;
		this.name = name;
	}
}
