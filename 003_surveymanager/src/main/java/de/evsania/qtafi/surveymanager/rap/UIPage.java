/*
 * One UI page: built from an args string, asked for breadcrumbs, disposed when replaced.
 */
package de.evsania.qtafi.surveymanager.rap;

import de.evsania.qtafi.surveymanager.model.Breadcrumb;

import java.io.Serializable;

import org.eclipse.swt.widgets.Composite;

public interface UIPage extends Serializable{

	Breadcrumb[] getCrumbs();
	
	public void createControl(Composite content, String args);
	
	public void dispose();
	
}
