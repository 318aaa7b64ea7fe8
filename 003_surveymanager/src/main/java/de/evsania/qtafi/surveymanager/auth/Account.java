/*
 * Account is the serializable principal object placed in a Shiro subject at login. It holds the id
 * and name from the accounts table, an administrator flag, and the set of project names the
 * account may open.
 */
package de.evsania.qtafi.surveymanager.auth;

import java.io.Serializable;
import java.util.Set;

public class Account implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String ADMINSTRATOR_ROLE = "admin";
	
	public final String name;
	public final int id;
	private boolean administrator = false;
	/**
	 * This stays null until setAccessibleProjects is called, as authorization does. The add,
	 * remove and contains methods rely on it having been set first.
	 */
	private Set<String> accessibleProjects = null;
	
	public Account(int id, String name) {
		this.id = id;
		this.name = name;
	}
	
	public void addAccessibleProject(String name) {
		accessibleProjects.add(name);
	}
	
	public void removeAccessibleProject(String name) {
		accessibleProjects.remove(name);
	}
	
	public void setAccessibleProjects(Set<String> accessibleProjects) {
		this.accessibleProjects = accessibleProjects;
	}

	public Set<String> getAccessibleProjects() {
		return accessibleProjects;
	}

	public boolean isProjectAccessable(String name) {
		return accessibleProjects.contains(name);
	}

	public void setAdministrator(boolean administrator) {
		this.administrator = administrator;
	}
	
	public boolean isAdministrator() {
		return administrator;
	}
	
	public String toString() {
		return name;
	}
}
