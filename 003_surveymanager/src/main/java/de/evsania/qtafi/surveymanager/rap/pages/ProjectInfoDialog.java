/*
 * A JFace dialog that shows one project's name, its online or offline status, the accounts that
 * administer it, and a link into the project. The title and markup labels are built from the
 * ProjectInfo passed in, while status and accounts are queried from DbHelpers each time the dialog
 * area is created. Clicking the link closes the dialog through cancelPressed.
 */
package de.evsania.qtafi.surveymanager.rap.pages;

import de.evsania.qtafi.surveymanager.lang.Messages;
import de.evsania.qtafi.surveymanager.model.Project;
import de.evsania.qtafi.surveymanager.model.ProjectInfo;
import de.evsania.qtafi.surveymanager.util.DbHelpers;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.rap.rwt.RWT;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

public class ProjectInfoDialog extends Dialog {

	private static final long serialVersionUID = 1L;
  /**
   * Set once in the constructor and read by both configureShell and createDialogArea for the name.
   */
  final ProjectInfo project;

  public ProjectInfoDialog(final Shell parentShell, ProjectInfo project) {
    super(parentShell);
    this.project = project;
  }

  @Override
  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    shell.setText(Messages.get().ProjectInfo_Title + " " + this.project.name);
  }
  
  @Override
  protected Control createDialogArea(Composite parent) {
      Composite container = (Composite) super.createDialogArea(parent);
      container.setLayout(new GridLayout(1, false));
      
      Label name = new Label(container, SWT.NONE);
      name.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      name.setData(RWT.MARKUP_ENABLED, true);
      // The label renders markup, so the name is XML-escaped; a name such as a<b would otherwise
      // be parsed as a tag.
      name.setText("<span style=\"font-size:18pt;\">"+ StringEscapeUtils.escapeXml10(project.name) + "</span>");
      
      int status = DbHelpers.ProjectStatus(project.name);
      
      Label statuslabel = new Label(container, SWT.NONE);
      statuslabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      statuslabel.setData(RWT.MARKUP_ENABLED, true);
      // Any status value other than STATUS_ONLINE is shown as offline.
      statuslabel.setText("<span>Status: " + (status == Project.STATUS_ONLINE ? Messages.get().Home_Online      : Messages.get().Home_Offline) + "</span>");
      
      Label usedBy = new Label(container, SWT.NONE);
      usedBy.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      usedBy.setText(Messages.get().ProjectInfo_Administrated_By);
      
      List list = new List(container, SWT.V_SCROLL | SWT.BORDER);
      list.setLayoutData(new GridData(GridData.FILL_BOTH));
      list.setItems(DbHelpers.ProjecAccounts(project.name).toArray(new String[0]));

      Label openProject = new Label(container, SWT.NONE);

      openProject.setData(RWT.MARKUP_ENABLED, true);
      // The fragment "project|" plus the name uses the same format as the project breadcrumb in
      // the log page. The name is escaped here as well.
      openProject.setText("<a href=\"/admin/manager#project|" + StringEscapeUtils.escapeXml10(project.name) + "\">Got into project</a>");
      openProject.addMouseListener(new MouseAdapter() {
		
				@Override
				public void mouseUp(MouseEvent e) {
						// Closes the dialog with the cancel return code; the navigation itself
						// comes from the link's href.
						cancelPressed();
				}
			});
      
      return container;
  }
  
  @Override
  protected Point getInitialSize() {
      // A fixed initial size in pixels, used instead of a size computed from the content.
      return new Point(500, 450);
  }

}
