/*
 * Registers the report page under the id "report", the same target the report breadcrumb in
 * ReportPage uses; each createPage call builds a new ReportPage.
 */
package de.evsania.qtafi.surveymanager.rap.pages;

import de.evsania.qtafi.surveymanager.lang.Messages;
import de.evsania.qtafi.surveymanager.rap.UIPage;
import de.evsania.qtafi.surveymanager.rap.UIPageContribution;

public class ReportContribution implements UIPageContribution {
	private static final long serialVersionUID = 1L;
	public String getId() {
		return "report";
	}
	public String getTitle() {
		return Messages.get().ReportContribution_Title;
	}
	public String getIdentifier() {
		return "";
	}
	public UIPage createPage() {
		return new ReportPage();
	}

}
