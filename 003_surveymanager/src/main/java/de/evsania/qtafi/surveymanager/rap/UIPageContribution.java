/*
 * Page descriptor: an id and a title for navigation and the header, and a page factory.
 */
package de.evsania.qtafi.surveymanager.rap;

import java.io.Serializable;

public interface UIPageContribution extends Serializable {

	public String getId();
	public String getTitle();
	public String getIdentifier();
	public UIPage createPage();
}
