package de.evsania.qtafi.surveymanager.rap.pages;

import de.evsania.qtafi.surveymanager.auth.Account;
import de.evsania.qtafi.surveymanager.lang.Messages;
import de.evsania.qtafi.surveymanager.model.Breadcrumb;
import de.evsania.qtafi.surveymanager.model.Project;
import de.evsania.qtafi.surveymanager.rap.UIPage;
import de.evsania.qtafi.surveymanager.rap.UIPageContribution;
import de.evsania.qtafi.surveymanager.util.DbHelpers;

import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.eclipse.rap.rwt.RWT;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Start page after login: the projects assigned to the logged-in account, each linking to its
 * project page.
 */
public class HomeContribution implements UIPageContribution {
	private static final long serialVersionUID = 1L;

	@Override
	public String getId() {
		return "home";
	}

	@Override
	public String getTitle() {
		return Messages.get().Home_Title;
	}

	@Override
	public String getIdentifier() {
		return "home";
	}

	@Override
	public UIPage createPage() {
		return new UIPage() {
			private static final long serialVersionUID = 1L;

			@Override
			public Breadcrumb[] getCrumbs() {
				// The header always starts with the Home link, so Home adds no crumb of its own.
				return new Breadcrumb[0];
			}

			@Override
			public void dispose() {
			}

			@Override
			public void createControl(Composite parent, String args) {
				parent.setLayout(new GridLayout(1, false));

				Subject subject = SecurityUtils.getSubject();
				Account account = (Account) subject.getPrincipal();

				// Any role check makes Shiro load the authorization info of the account. The realm
				// fills the account's accessible projects there, which the project page checks.
				subject.hasRole(Account.ADMINSTRATOR_ROLE);

				List<Project> projects = DbHelpers.ProjectsForAccount(account);
				for (Project project : projects) {
					Label label = new Label(parent, SWT.NONE);
					label.setData(RWT.MARKUP_ENABLED, Boolean.TRUE);
					label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
					label.setText("<a href=\"/admin/manager#project|" + escapeMarkup(project.name) + "\" >"
							+ "<span style=\"font-size:18pt;\">" + escapeMarkup(project.name) + "</span></a> "
							+ Messages.get().Home_AsRole + " " + escapeMarkup(project.asRole) + " | "
							+ (project.isOnline() ? Messages.get().Home_Online : Messages.get().Home_Offline) + " | "
							+ Messages.get().Account_Status + ": " + status(project) + " | "
							+ DbHelpers.ResponseCount(project.name) + " " + Messages.get().Account_Responses);
				}
			}
		};
	}

	/**
	 * Runtime state from the project's dates: before the start it is being set up, after the end
	 * it is terminated, in between it runs.
	 */
	static String status(Project project) {
		if (project.isSetup())
			return Messages.get().Account_Status_Setup;
		if (project.isFinished())
			return Messages.get().Account_Status_Terminated;
		return Messages.get().Account_Status_Online;
	}

	/**
	 * & is replaced first so the entities added by later replacements are not escaped again.
	 */
	private static String escapeMarkup(String s) {
		if (s == null) return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
