/*
 * Holds a column name and a display label; the one-argument constructor reuses the name as the
 * label, and type starts null.
 */
package de.evsania.qtafi.surveymanager.util;

public class DbColumn {
	public final String name;
	public String type;
	public final String label;
	public DbColumn(String name) {
		this.name = name;
		this.label = name;
	}
	
	public DbColumn(String name,String label) {
		this.name = name;
		this.label = label;
	}
	
}
