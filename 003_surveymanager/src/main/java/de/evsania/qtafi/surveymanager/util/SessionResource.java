/*
 * Reads the current project and question database from the RAP UI session's HTTP session
 * attributes "project" and "questiondb"; fetching the database fails when no project is set.
 */
package de.evsania.qtafi.surveymanager.util;

import de.evsania.qtafi.surveymanager.model.Project;
import de.branolix.qtafi4.db.QuestionDB;
import de.branolix.qtafi4.db.QuestionDBImpl;

import org.eclipse.rap.rwt.RWT;

public class SessionResource {
	
	public static QuestionDB QuestionDB(String qml) {
		Project project = (Project) RWT.getUISession().getHttpSession().getAttribute("project");
		if (project == null) throw new IllegalArgumentException("Project not set");
		QuestionDB questiondb = (QuestionDB) RWT.getUISession().getHttpSession().getAttribute("questiondb");
		// If no database is stored, a new one is initialised from the project name and the
		// absolute path of the project's qml resource.
		if (questiondb == null) {
			questiondb = new QuestionDBImpl();
			questiondb.init(project.name, Resources.ProjectResource(project.name, qml).getAbsolutePath());
		}
		return questiondb;
	}
	
	public static Project Project() {
		return (Project) RWT.getUISession().getHttpSession().getAttribute("project");
	}

}
