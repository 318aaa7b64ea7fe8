/*
 * Holds the response and missing counts of one report item, plus a type label.
 */
package de.evsania.qtafi.surveymanager.rap.report;

public class MissingData {
	
	public int responses;
	public int missing;
	public String type = "";

}
