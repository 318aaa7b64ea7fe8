/*
 * A row of string cells, all null at first, whose count is fixed at construction.
 */
package de.evsania.qtafi.surveymanager.util;

public class DbRow{
	public DbRow (int c) {
		this.content = new String[c];
		
	}
	public String[] content;
	
}
