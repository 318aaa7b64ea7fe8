/*
 * Builds the dashboard page for the project named by the page argument. It checks the signed-in
 * account's access, loads the project and stores it in the HTTP session under "project". It then
 * lays out a response chart and runtime, response, questionnaire and user groups in a scrolling
 * grid whose order depends on whether the project is online. Handlers in the groups change the
 * shared project object and persist it through DbHelpers.ProjectUpdate, so the fields filled in
 * createControl must be set before any group is built. A resize listener switches the grid between
 * one and two columns.
 */
package de.evsania.qtafi.surveymanager.rap.pages;

import de.evsania.qtafi.surveymanager.auth.Account;
import de.evsania.qtafi.surveymanager.lang.Messages;
import de.evsania.qtafi.surveymanager.model.Breadcrumb;
import de.evsania.qtafi.surveymanager.model.Project;
import de.evsania.qtafi.surveymanager.rap.UIPage;
import de.evsania.qtafi.surveymanager.rap.composites.StockChartComposite;
import de.evsania.qtafi.surveymanager.util.DbHelpers;
import de.evsania.qtafi.surveymanager.util.Resources;
import de.evsania.qtafi.surveymanager.util.SessionResource;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.shiro.SecurityUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.rap.rwt.RWT;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.List;

public class ProjectPage implements UIPage {

	private static final long serialVersionUID = 1L;

	/**
	 * Project name taken verbatim from the page argument; used for the breadcrumb, database
	 * lookups, resource paths and link targets.
	 */
	String projectname;
	/**
	 * Loaded in createControl and shared by every group and handler, which change it in memory and
	 * then persist it.
	 */
	Project project;
	/**
	 * Counts are read once when the page is built, so the labels that show them are not refreshed
	 * later.
	 */
	int usercount;
	int responsecount;
	
	StockChartComposite responsechart;

	@Override
	public Breadcrumb[] getCrumbs() {
		// Single crumb whose target joins "project" and the name with a bar, e.g. "project|demo".
		return new Breadcrumb[] { new Breadcrumb(Messages.get().Project_Title_Prefix + " " + projectname,
				"project|" + projectname) };
	}

	@Override
	public void dispose() {

	}

	@Override
	public void createControl(final Composite parent, String args) {

		projectname = args;
		usercount = DbHelpers.UsersCount(projectname);
		responsecount =  DbHelpers.ResponseCount(projectname);

		// The principal is cast to Account, so the page requires a signed-in subject whose
		// principal has that type.
		Account account = (Account) SecurityUtils.getSubject().getPrincipal();

		// On denied access an error dialog is shown and parent stays empty, with project left
		// null.
		if (!account.isProjectAccessable(projectname)) {
			MessageDialog.openError(parent.getShell(), Messages.get().Project_AccessWarning_short,
					Messages.get().Project_AccessWarning_long);
			return;
		}

		project = DbHelpers.Project(projectname, account);
		// A missing project likewise leaves the page without content and shows no message.
		if (project == null)
			return;

		RWT.getUISession().getHttpSession().setAttribute("project", project);

		parent.setLayout(new GridLayout(1, true));
		final ScrolledComposite scrolled = new ScrolledComposite(parent, SWT.WRAP | SWT.V_SCROLL | SWT.H_SCROLL);
		scrolled.setLayout(new GridLayout());

		final Composite com = new Composite(scrolled, SWT.NONE);
		com.setLayout(new GridLayout(2, true));
		
		// Online projects lead with the chart and runtime controls in taller cells; offline ones
		// lead with questionnaires and users. Cells fill the two equal columns row by row, and the
		// chart takes two rows.
		if (project.isOnline()) {
			createResponseChart(com, 350);
			createRuntimeGroup(com, 250);
			createResponseGroup(com, 150);
			createQuestionaireGroup(com, 150);
			createUserGroup(com, 150);
		} else {
			createQuestionaireGroup(com, 250);
			createUserGroup(com, 250);
			createRuntimeGroup(com, 150);
			createResponseChart(com, 320);
			createResponseGroup(com, 150);
		}

		// With expansion on, com is stretched to the viewport; the minimum size set in the resize
		// handler decides when scroll bars appear.
		scrolled.setContent(com);
		final GridData scrolledlayout = new GridData(GridData.FILL_BOTH);
		scrolledlayout.grabExcessHorizontalSpace = true;
		scrolledlayout.grabExcessVerticalSpace = true;
		scrolled.setExpandHorizontal(true);
		scrolled.setExpandVertical(true);
		scrolled.setLayoutData(scrolledlayout);

		// implementation of automatically switching from 2 column to one column
		// layout at 800 px windowsize
		scrolled.addControlListener(new ControlAdapter() {

			@Override
			public void controlResized(ControlEvent e) {

				// Example: a viewport 790 px wide gets one column, 800 px or wider gets two. Each
				// resize installs a fresh GridLayout and repacks com.
				if (scrolled.getSize().x < 800) {
					com.setLayout(new GridLayout(1, true));
					com.redraw();
					com.pack(true);
				} else {
					com.setLayout(new GridLayout(2, true));
					com.redraw();
					com.pack(true);
				}

				// Recomputed after the layout change so the scroll range matches the new column
				// count.
				scrolled.setMinSize(com.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			}

		});

	}

	/**
	 * Adds the response progression chart, fed with the text form of the data built from the
	 * project name and start date.
	 */
	private void createResponseChart(Composite parent, int height) {
		
		responsechart = new StockChartComposite(parent);		
		responsechart.setChartData(DbHelpers.C3ResponseProgression(projectname, project.startdate).toString());
		
		GridData chartlayout = new GridData();
		chartlayout.grabExcessHorizontalSpace = true;
		chartlayout.horizontalAlignment = SWT.FILL;
		// Non-positive heights are clamped so the hint is never zero or negative: 0 becomes 1,
		// while 350 stays 350. The other groups use the same rule.
		chartlayout.heightHint = height <= 0 ? 1 : height;
		// Spanning two rows lets the chart stand beside two of the following cells in the
		// two-column layout.
		chartlayout.verticalSpan = 2;
		responsechart.setLayoutData(chartlayout);
	}
	
	/**
	 * Builds the publish group. It holds a status link to the project's folder under
	 * Resources.HttpPath() and deploy and undeploy buttons, and only one button at a time is
	 * enabled, matching project.isOnline().
	 */
	private void createRuntimeGroup(Composite parent, int height) {
		
		Group runtime = new Group(parent, SWT.NONE);
		runtime.setLayout(new GridLayout(2, false));
		GridData runtimelayout = new GridData();
		runtimelayout.grabExcessHorizontalSpace = true;
		runtimelayout.horizontalAlignment = SWT.FILL;
		runtimelayout.heightHint = height <= 0 ? 1 : height;
		runtime.setLayoutData(runtimelayout);
		runtime.setText(Messages.get().Project_Runtime);

		final Label status = new Label(runtime, SWT.NONE);
		GridData statuslayout = new GridData();
		statuslayout.grabExcessHorizontalSpace = true;
		statuslayout.horizontalAlignment = SWT.FILL;
		statuslayout.horizontalSpan = 2;
		status.setLayoutData(statuslayout);
		// Markup lets the status text carry an anchor and a styled span.
		status.setData(RWT.MARKUP_ENABLED, true);
		
		
		// The link text reads online or preview by state. The name is XML-escaped, so characters
		// such as & or quotes cannot break the markup.
		if (project.isOnline())
			status.setText("<a href=\"" + Resources.HttpPath() + "/qtafi/projects/" + StringEscapeUtils.escapeXml10(projectname) + "/\"" +		
					" target=\"_blank\"" + "><span style=\"font-size:26pt;\">" + Messages.get().QuestEditor_Online+ "</span></a>");
		else
			status.setText("<a href=\"" + Resources.HttpPath() + "/qtafi/projects/" + StringEscapeUtils.escapeXml10(projectname) +  "/\"" +
					" target=\"_blank\"" + "><span style=\"font-size:26pt;\">" + Messages.get().QuestEditor_Preview + "</span></a>");
		
		// Both buttons exist before either listener is added, so each handler can enable or
		// disable the other.
		final Button deploy = new Button(runtime, SWT.NONE);
		final Button undeploy = new Button(runtime, SWT.NONE);

		deploy.setData(RWT.MARKUP_ENABLED, Boolean.valueOf(true));
		deploy.setEnabled(!project.isOnline());
		deploy.setText("<span style=\"font-size:18pt;\">" + Messages.get().Project_Publish + "</span>");
		deploy.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				// ask for confirmation if responses already exist
				if (DbHelpers.ResponseCount(projectname) > 0) {
					boolean res = MessageDialog.openConfirm(parent.getShell(),
							Messages.get().Project_DataLossWarning_short, Messages.get().Project_DataLossWarning_long);
					if (!res)
						return;
				}
				
				// The change is applied in memory, then persisted. Buttons and status are then
				// refreshed from the resulting isOnline() value instead of being assumed.
				project.deploy();
				DbHelpers.ProjectUpdate(projectname, project);
				deploy.setEnabled(!project.isOnline());
				undeploy.setEnabled(project.isOnline());

				if (project.isOnline())
					status.setText("<a href=\"" + Resources.HttpPath() + "/qtafi/projects/" + StringEscapeUtils.escapeXml10(projectname) + "/\"" +
							" target=\"_blank\"" + "><span style=\"font-size:26pt;\">" + Messages.get().QuestEditor_Online+ "</span></a>");
				else
					status.setText("<a href=\"" + Resources.HttpPath() + "/qtafi/projects/" + StringEscapeUtils.escapeXml10(projectname) + "/\"" +
							" target=\"_blank\"" + "><span style=\"font-size:26pt;\">" + Messages.get().QuestEditor_Preview + "</span></a>");
			}
		});

		undeploy.setData(RWT.MARKUP_ENABLED, Boolean.valueOf(true));
		undeploy.setEnabled(project.isOnline());
		undeploy.setText("<span style=\"font-size:18pt;\">" + Messages.get().Project_Unpublish + "</span>");
		undeploy.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Unpublishing asks for no confirmation; it follows the same update, persist and
				// refresh steps as deploy.
				project.undeploy();
				DbHelpers.ProjectUpdate(projectname, project);
				deploy.setEnabled(!project.isOnline());
				undeploy.setEnabled(project.isOnline());

				if (project.isOnline())
					status.setText("<a href=\"" + Resources.HttpPath() + "/qtafi/projects/" + StringEscapeUtils.escapeXml10(projectname) + "/\"" +
							" target=\"_blank\"" + "><span style=\"font-size:26pt;\">" + Messages.get().QuestEditor_Online+ "</span></a>");
				else
					status.setText("<a href=\"" + Resources.HttpPath() + "/qtafi/projects/" + StringEscapeUtils.escapeXml10(projectname) + "/\"" +
							" target=\"_blank\"" + "><span style=\"font-size:26pt;\">" + Messages.get().QuestEditor_Preview + "</span></a>");
			}
		});
	}
	
	/**
	 * Dumps the response table to a file, then zips the project's resources into an archive in the
	 * project folder. The dump file is deleted only after zipping, and only when a path was
	 * returned. The method is synchronized on the page, so two calls on one page cannot
	 * interleave.
	 */
	synchronized void snapshot() {
		
		String dumfile = DbHelpers.ResponseDumpTable(project.name);	
		// The name carries the current milliseconds, e.g. snapshot_<millis>.zip, so repeated
		// snapshots get distinct files.
		File snap = Resources.ProjectResource(project.name, "snapshot_" + System.currentTimeMillis() + ".zip");
		Resources.ZIPResources(project.name, snap.getAbsolutePath());
		if (dumfile != null)
			new File(dumfile).delete();
	}

	
	/**
	 * Shows the response count as a large link, plus links to log data and reporting, and a
	 * Snapshot button that runs snapshot() on the UI thread.
	 */
	private void createResponseGroup(Composite parent, int height) {
		
		Group responses = new Group(parent, SWT.NONE);
		responses.setLayout(new GridLayout(2, true));
		GridData responselayout = new GridData();
		responselayout.grabExcessHorizontalSpace = true;
		responselayout.horizontalAlignment = SWT.FILL;
		responselayout.heightHint = height <= 0 ? 1 : height;
		responses.setLayoutData(responselayout);
		responses.setText(Messages.get().Project_Responses);

		
		final Label datapreview = new Label(responses, SWT.NONE);
		datapreview.setData(RWT.MARKUP_ENABLED, Boolean.TRUE);
		// Uses the count captured when the page was built, so it does not change after later
		// responses or a redeploy.
		datapreview.setText(
				"<a href=\"/admin/manager#data\" >" + "<span style=\"font-size:26pt;\">" + responsecount + "</span></a> "
						+ Messages.get().Project_Responses_lc);
		datapreview.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		final Label logdata = new Label(responses, SWT.NONE);
		logdata.setData(RWT.MARKUP_ENABLED, Boolean.TRUE);
		logdata.setText("<a href=\"/admin/manager#log\">" + Messages.get().Log_LogData + "</a>");
		logdata.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		final Label reporting = new Label(responses, SWT.NONE);
		reporting.setData(RWT.MARKUP_ENABLED, Boolean.TRUE);
		reporting.setText("<a href=\"/admin/manager#report\" >" + Messages.get().ReportContribution_Title + "</a>");
		reporting.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		final Button snapshot = new Button(responses, SWT.PUSH);
		snapshot.setText("Snapshot");
		snapshot.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				snapshot();
			}
		});

	}

	/**
	 * Shows the number of defined users, an authentication mode chooser and, only when users
	 * exist, the response rate.
	 */
	private void createUserGroup(Composite parent, int height) {
		
		Group users = new Group(parent, SWT.NONE);
		users.setLayout(new GridLayout(2, true));
		GridData userslayout = new GridData();
		userslayout.grabExcessHorizontalSpace = true;
		userslayout.horizontalAlignment = SWT.FILL;
		userslayout.heightHint = height <= 0 ? 1 : height;
		users.setLayoutData(userslayout);
		users.setText(Messages.get().Project_Authentication);

		final Label usersadmin = new Label(users, SWT.NONE);
		usersadmin.setData(RWT.MARKUP_ENABLED, Boolean.TRUE);
		usersadmin.setLayoutData(new GridData(GridData.FILL_BOTH));
		usersadmin.setText("<a href=\"/admin/manager#users\" >" + "<span style=\"font-size:26pt;\">" + usercount
				+ "</span></a> " + Messages.get().Project_Users_Defined);

		Composite combowrap = new Composite(users, SWT.NONE);
		combowrap.setLayoutData(new GridData(GridData.FILL_BOTH));
		combowrap.setLayout(new GridLayout());

		final Combo authentication = new Combo(combowrap, SWT.READ_ONLY);
		// The combo is read-only, so only these three modes can be picked. Each pick is written
		// into the project and persisted at once.
		authentication.setItems(new String[] { "OPEN", "PIN", "URL" });

		authentication.setText(project.authenticationmode);

		authentication.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				project.authenticationmode = authentication.getText();
				DbHelpers.ProjectUpdate(project.name, project);
			}
		});

		// The guard keeps the division from using zero users. The rate is respondents divided by
		// users times 100, truncated: 7 of 9 gives 77.77…, shown as 77%. Respondents are looked up
		// by the session's current project name.
		if (usercount > 0) {
			Label responserate = new Label(users, SWT.NONE);
			responserate.setData(RWT.MARKUP_ENABLED, Boolean.TRUE);
			responserate.setLayoutData(new GridData(GridData.FILL_BOTH));
			responserate.setText("<span style=\"font-size:26pt;\">"
					+ (int) (DbHelpers.UsersResponseRate(SessionResource.Project().name) / (float) usercount * 100)
					+ "%</span> " + Messages.get().Project_Response_Rate);
		}

	}

	/**
	 * Lists the project's questionnaire files, with links to create a new questionnaire and to
	 * open the resources dialog. Both links rebuild the list.
	 */
	private void createQuestionaireGroup(Composite com, int height) {
		
		Group questionnaire = new Group(com, SWT.NONE);
		questionnaire.setLayout(new GridLayout(2, false));
		GridData questionnairelayout = new GridData();
		questionnairelayout.grabExcessHorizontalSpace = true;
		questionnairelayout.horizontalAlignment = SWT.FILL;
		questionnairelayout.heightHint = height <= 0 ? 1 : height;
		questionnaire.setLayoutData(questionnairelayout);
		questionnaire.setText(Messages.get().Project_Questionnaire);

		final List list = new List(questionnaire, SWT.NONE);
		list.setLayoutData(new GridData(GridData.FILL_BOTH));
		list.setData(RWT.MARKUP_ENABLED, Boolean.TRUE);
		setQuestionnaires(list, projectname);

		Composite res = new Composite(questionnaire, SWT.NONE);
		res.setLayoutData(new GridData(GridData.FILL_BOTH));
		res.setLayout(new GridLayout(1, true));

		Link newqu = new Link(res, SWT.NONE);
		newqu.setData(RWT.MARKUP_ENABLED, Boolean.TRUE);
		newqu.setText("<a>" + Messages.get().Dialog_CreateQuest_NewQuest + "</a>");

		newqu.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				// When no index.qml exists, the first click creates that empty default file
				// without asking for a name.
				File defaultquest = Resources.ProjectResource(projectname, "index.qml");
				if (!defaultquest.exists()) {
					Resources.CreateProjectResource(projectname, "index.qml", "");
					setQuestionnaires(list, projectname);
					return;
				}

				CreateQuestionnaireDialog newquest = new CreateQuestionnaireDialog(com.getShell());
				int ret = newquest.open();

				if (ret == Dialog.OK) {

					File file = Resources.ProjectResource(projectname, newquest.getValue());
					// The chosen name is resolved in the project and must land inside the folder
					// that holds index.qml. A name like ../other.qml resolves outside it and is
					// dropped without a message.
					if (!isInsideFolder(defaultquest.getAbsoluteFile().getParentFile(), file)) {
						return;
					}
					// An existing file is never overwritten; the user is warned instead.
					if (file.exists()) {
						MessageDialog.openWarning(com.getShell(), Messages.get().Project_ExistsWarning_short,
								Messages.get().Project_ExistsWarning_long);
					} else {
						Resources.CreateProjectResource(projectname, newquest.getValue(), "");
						setQuestionnaires(list, projectname);
					}
				}
			}
		});

		Link resources = new Link(res, SWT.NONE);
		resources.setData(RWT.MARKUP_ENABLED, Boolean.TRUE);
		resources.setText("<a>" + Messages.get().Project_Resources + "</a>");
		
		resources.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ResourcesDialog resources = new ResourcesDialog(com.getShell(), project);
				resources.open();
				setQuestionnaires(list, projectname);
			}
		});

	}

	/**
	 * Compares canonical paths, which resolves .. and symbolic links. The trailing separator keeps
	 * /p/abc/x from counting as inside /p/ab, since "/p/abc/x" does not start with "/p/ab/".
	 * Returns false for a null folder or any I/O failure.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		if (folder == null)
			return false;
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Matches names like index_de.qml and captures the two-character code. find() allows the match
	 * anywhere in the name.
	 */
	final Pattern localePattern = Pattern.compile("index_(\\w{2,2}).qml");

	/**
	 * Rebuilds the list with the default index.qml first and then each localized file:
	 * index_en.qml is shown with language en. Other .qml files are not listed.
	 */
	void setQuestionnaires(List list, String projectname) {

		list.removeAll();

		java.util.List<String> qmls = Resources.ListResources(projectname, "qml");
		
		// Two passes keep the default entry on top whatever order ListResources returns.
		for (String qu : qmls) {
			if (qu.equals("index.qml")) {
				list.add("<a href=\"/admin/manager#editor|" + qu + "\" >Default questionnaire</a>");
			}
		}
		
		for (String qu : qmls) {
			if (!qu.equals("index.qml")) {
				Matcher m = localePattern.matcher(qu);
				if (m.find()) {
					String lang = m.group(1);	
					list.add("<a href=\"/admin/manager#editor|" + qu + "\" >" + Messages.get().Project_Questionnaire + " (" + Messages.get().Project_Questionnaire_Language + ": " + lang + ")</a>");
				}
			}
		}
	}

	/**
	 * Copies the date into the widget in the default time zone. Months are zero-based in both
	 * Calendar and DateTime, so no shift is needed.
	 */
	static void setDate(Date date, DateTime widget) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date.getTime());
		widget.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		widget.setTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
	}

	/**
	 * Builds a Date in the default time zone from the widget fields. Milliseconds are never set,
	 * so they keep the value of the moment getInstance() ran.
	 */
	static Date getDate(DateTime widget) {
		Calendar cal = Calendar.getInstance();
		Date date = new Date();

		cal.set(Calendar.YEAR, widget.getYear());
		cal.set(Calendar.MONTH, widget.getMonth());
		cal.set(Calendar.DAY_OF_MONTH, widget.getDay());
		cal.set(Calendar.HOUR_OF_DAY, widget.getHours());
		cal.set(Calendar.MINUTE, widget.getMinutes());
		cal.set(Calendar.SECOND, widget.getSeconds());

		date.setTime(cal.getTimeInMillis());
		return date;
	}

}
