package de.evsania.qtafi.surveymanager.rap.pages;

import de.evsania.qtafi.surveymanager.lang.Messages;
import de.evsania.qtafi.surveymanager.rap.UIPage;
import de.evsania.qtafi.surveymanager.rap.UIPageContribution;

public class EditorContribution implements UIPageContribution {
	private static final long serialVersionUID = 1L;
	/**
	 * The args of "editor|<args>" are the qml file of the session's project, as linked from
	 * ProjectPage.
	 */
	public String getId() {
		return "editor";
	}
	public String getTitle() {
		return Messages.get().Editor_Title;
	}
	public String getIdentifier() {
		return "";
	}
	public UIPage createPage() {
		return new EditorPage();
	}

}
