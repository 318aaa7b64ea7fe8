/*
 * Pairs a breadcrumb's name with its link; the one-argument constructor sets the link equal to the
 * name.
 */
package de.evsania.qtafi.surveymanager.model;

public class Breadcrumb {

	public final String name;
	public final String link;
	
	public String suffix;

	public Breadcrumb(String name) {
		this.name = name;
		this.link = name;

	}

	public Breadcrumb(String name, String link) {
		this.link = link;
		this.name = name;
	}

	
	
	public String getSuffix() {
		return suffix;
	}
}
