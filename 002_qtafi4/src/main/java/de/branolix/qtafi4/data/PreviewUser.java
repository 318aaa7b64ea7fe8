/*
 * SurveyUser whose no-argument constructor uses the id "preview".
 */
package de.branolix.qtafi4.data;

public class PreviewUser extends SurveyUser {
	private static final long serialVersionUID = 1L;

	public PreviewUser(){ super("preview"); }
	public PreviewUser(String id){ super(id); }
}
