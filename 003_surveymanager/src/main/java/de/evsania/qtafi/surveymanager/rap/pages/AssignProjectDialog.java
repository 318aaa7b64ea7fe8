/*
 * Modal dialog that assigns one account to a project it is not yet on, with a role. The project
 * list shows every project whose name is absent from the account's current projects, and a
 * read-only combo offers the roles after a placeholder entry. Both selection listeners set
 * `project` or `role` and then call `canClickOK`, so OK is enabled only when both are chosen. On
 * OK the assignment is written through DbHelpers before the dialog closes.
 */
package de.evsania.qtafi.surveymanager.rap.pages;

import de.evsania.qtafi.surveymanager.auth.Account;
import de.evsania.qtafi.surveymanager.lang.Messages;
import de.evsania.qtafi.surveymanager.model.Project;
import de.evsania.qtafi.surveymanager.model.ProjectInfo;
import de.evsania.qtafi.surveymanager.model.Role;
import de.evsania.qtafi.surveymanager.util.DbHelpers;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AssignProjectDialog extends Dialog
{
  private static final long serialVersionUID = 1L;
  
  final Account account;
  /**
   * The chosen project and role; each is null until picked and reset to null when the selection is
   * cleared.
   */
  ProjectInfo project; 
  Role role;

  protected AssignProjectDialog(Shell parentShell, Account account) 
  {
    super(parentShell);
    project = null;
    role    = null;
    this.account = account;
  }

  @Override
  protected void configureShell(Shell shell) 
  {
      super.configureShell(shell);
      shell.setText(Messages.get().Dialog_AssignProject_Title);
  }
  
  @Override
  protected Control createDialogArea(Composite parent) 
  {
    Composite container = (Composite) super.createDialogArea(parent);
    container.setLayout(new GridLayout(2, false));

    final Label listl = new Label(container, SWT.NONE);
    final GridData labellayout = new GridData();
    labellayout.widthHint = 100;
    labellayout.verticalAlignment = SWT.BEGINNING;
    labellayout.horizontalAlignment = SWT.FILL;
    listl.setLayoutData(labellayout);
    listl.setText(Messages.get().Dialog_AssignProject_Project);
    
    // Both lists are read once when the dialog area is built; the selection listener resolves
    // names against this snapshot.
    final List<ProjectInfo> allprojects = DbHelpers.ProjectsAll();
    final List<Project>     alreadyasigned = DbHelpers.ProjectsForAccount(account);
    
    final org.eclipse.swt.widgets.List projectlist = new org.eclipse.swt.widgets.List(container, SWT.BORDER | SWT.V_SCROLL);

    final GridData listlayout = new GridData();
    listlayout.horizontalAlignment = SWT.FILL;
    listlayout.heightHint = 200;
    listlayout.widthHint = 300;
    listlayout.verticalAlignment = SWT.BEGINNING;
    projectlist.setLayoutData(listlayout);
    
    // Sized as total minus already assigned, e.g. 5 projects with 2 assigned give 3 slots, filled
    // in the order of `allprojects`.
    String [] listitems = new String[allprojects.size()-alreadyasigned.size()];
    
    int n = 0;
    for (int i=0; i<allprojects.size();i++)
    {
      String pn = allprojects.get(i).name;
      if (contains(alreadyasigned, pn) == false)
      {
        listitems[n] = pn;
        n++;
      }
    }
    
    projectlist.setItems(listitems);
    projectlist.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e) 
      {
        String [] sel = projectlist.getSelection();
        if (sel.length > 0)
        {
          String na = sel [0];
          // The loop does not stop at the first hit, so with duplicate names the last matching
          // ProjectInfo wins.
          for (ProjectInfo i: allprojects)
          {
            if (i.name.equals(na))
              project = i;
          }
        }
        else
          project = null;
        
        canClickOK();
      }
    });
    
    final Label rolel = new Label(container, SWT.NONE);
    final GridData labellayout1 = new GridData();
    labellayout1.widthHint = 100;
    labellayout1.verticalAlignment = SWT.BEGINNING;
    labellayout1.horizontalAlignment = SWT.FILL;
    rolel.setLayoutData(labellayout1);
    rolel.setText(Messages.get().Dialog_AssignProject_Role);
    
    final List<Role> allroles = DbHelpers.RoleAll();
    
    final Combo roleslist = new Combo(container, SWT.READ_ONLY);

    final GridData rolelayout = new GridData();
    rolelayout.horizontalAlignment = SWT.FILL;
    rolelayout.widthHint = 300;
    rolelayout.verticalAlignment = SWT.BEGINNING;
    roleslist.setLayoutData(rolelayout);
    
    // One extra slot holds the placeholder at index 0, so combo index i maps to
    // `allroles.get(i-1)`, e.g. index 2 selects the second role.
    String [] roleitems = new String [allroles.size()+1];
    roleitems[0] = Messages.get().Dialog_AssignProject_Select;
    
    for (int i=0; i<allroles.size();i++)
    {
      roleitems[i+1] = allroles.get(i).name;
    }
    
    roleslist.setItems(roleitems);
    roleslist.select(0);
    roleslist.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e) 
      {
        int sel = roleslist.getSelectionIndex();
        // Index 0 is the placeholder and clears the role.
        if (sel > 0)
        {
          role = allroles.get(sel-1);
        }
        else
          role = null;
        
        canClickOK();
      }
    });
    
    return container;
  }
  
  /**
   * Exact, case-sensitive name comparison against the account's assigned projects.
   */
  boolean contains(List<Project> alreadyasigned, String name)
  {
    for (Project p : alreadyasigned)
    {
      if (p.name.equals(name)) return true;
    }
    return false;
  }
  
  /**
   * Called from the selection listeners, which only fire after `createButtonBar` has created the
   * OK button.
   */
  void canClickOK()
  {
    if (project != null && role != null)
      getButton(IDialogConstants.OK_ID).setEnabled(true); 
    else
      getButton(IDialogConstants.OK_ID).setEnabled(false);
  }
  
  @Override
  protected Control createButtonBar(Composite parent) 
  {
    Control bb = super.createButtonBar(parent);

    // OK starts disabled because neither a project nor a role is selected yet.
    getButton(IDialogConstants.OK_ID).setEnabled(false);
    
    return bb;
  }

  @Override
  protected void okPressed() 
  {
    // The assignment is written only when all three values are set; the dialog closes and returns
    // OK either way.
    if (account != null && project != null && role != null)
    {
      DbHelpers.AssignProject(account, project, role);
    }
    
    super.okPressed();
  }

  protected Point getInitialSize() 
  {
    return new Point(420, 400);
  }
}
