/*
 * Holds a project's id and name, both fixed at construction.
 */
package de.evsania.qtafi.surveymanager.model;

public class ProjectInfo {

	public final int id;
	public final String name;

	public ProjectInfo(int id, String name) {
		this.id = id;
		this.name = name;
	}
}
