/*
 * Registers the project page, whose title and identifier are both derived from the Project stored
 * under the "project" HTTP session attribute.
 */
package de.evsania.qtafi.surveymanager.rap.pages;

import de.evsania.qtafi.surveymanager.lang.Messages;
import de.evsania.qtafi.surveymanager.model.Project;
import de.evsania.qtafi.surveymanager.rap.UIPage;
import de.evsania.qtafi.surveymanager.rap.UIPageContribution;

import org.eclipse.rap.rwt.RWT;

public class ProjectContribution implements UIPageContribution {
	private static final long serialVersionUID = 1L;

  public ProjectContribution() {
  	
  }

  @Override
  public String getId() {
    return "project";
  }

  @Override
  public String getTitle() {
  	Project project = (Project) RWT.getUISession().getHttpSession().getAttribute("project");
  	
  	String projectname = "";
  	if(project != null) {
  		projectname = project.name;
  	}
  	// Without a project in the session the name is empty, so the title becomes the prefix followed
  	// by a single space.
  	return Messages.get().Project_Title_Prefix + " " +projectname;
  }

  @Override
	public UIPage createPage() {
		return new ProjectPage();
	}

	@Override
	public String getIdentifier() { 
		Project project = (Project) RWT.getUISession().getHttpSession().getAttribute("project");
		
		String projectname = "";
		if(project != null) {
			projectname = project.name;
		}
		// The identifier is the bare project name, or an empty string when no project is stored.
		return projectname;
	}

}
