package de.evsania.qtafi.surveymanager.rap.pages;

import de.evsania.qtafi.surveymanager.lang.Messages;
import de.evsania.qtafi.surveymanager.rap.UIPage;
import de.evsania.qtafi.surveymanager.rap.UIPageContribution;

public class UsersContribution implements UIPageContribution {
	private static final long serialVersionUID = 1L;
	/**
	 * The id "users" is the target of ProjectPage's users link and of UsersPage's second
	 * breadcrumb.
	 */
	public String getId() {
		return "users";
	}
	public String getTitle() {
		return Messages.get().UsersPage_Title;
	}
	public String getIdentifier() {
		return "";
	}
	public UIPage createPage() {
		return new UsersPage();
	}

}
