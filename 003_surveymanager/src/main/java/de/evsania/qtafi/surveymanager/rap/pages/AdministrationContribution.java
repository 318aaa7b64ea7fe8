/*
 * Builds the administrators' page, with accounts in the left column and projects in the right
 * column of a two-column grid. On creation it checks that the Shiro subject is an administrator,
 * then adds headings, filter fields, the two lists and the action buttons row by row. Each filter
 * edit and each create or remove action reloads the full list from DbHelpers and applies the
 * filter text. Double-click handlers find the clicked name in the cached lists again, so
 * `loadAccounts` and `loadProjects` must have run before any lookup.
 */
package de.evsania.qtafi.surveymanager.rap.pages;

import de.evsania.qtafi.surveymanager.auth.Account;
import de.evsania.qtafi.surveymanager.lang.Messages;
import de.evsania.qtafi.surveymanager.model.Breadcrumb;
import de.evsania.qtafi.surveymanager.model.Project;
import de.evsania.qtafi.surveymanager.model.ProjectInfo;
import de.evsania.qtafi.surveymanager.rap.UIPage;
import de.evsania.qtafi.surveymanager.rap.UIPageContribution;
import de.evsania.qtafi.surveymanager.rap.UIPages;
import de.evsania.qtafi.surveymanager.util.DbHelpers;
import de.evsania.qtafi.surveymanager.util.Resources;

import java.util.ArrayList;
import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.rap.rwt.RWT;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class AdministrationContribution 
  implements UIPageContribution 
{
  private static final long serialVersionUID = 1L;

  public String getId() {
    return "administration";
  }

  public String getTitle() 
  {
    return Messages.get().Admin_Title;
  }

  /**
   * Delegates to `getId`, so both return the same "administration" key that the page's breadcrumb
   * also links to.
   */
  public String getIdentifier() {
    return getId();
  }

  public UIPage createPage() 
  {
    return new UIPage() 
    {
      // Caches from the last `loadProjects`/`loadAccounts` call; name lookups search these, not
      // the widgets.
      List<ProjectInfo> allprojects;
      List<Account>     allaccounts;
      
      org.eclipse.swt.widgets.List projects;
      org.eclipse.swt.widgets.List accounts;
      
      // Assigned near the end of `createControl` but read by the project list's selection
      // listener; the listener can only fire after the page is built.
      Button removeProject;
      
      // Current filter texts; empty means every entry is listed.
      String accountFilter = "";
      String projectFilter = "";
      
      public Breadcrumb[] getCrumbs() 
      {
        return new Breadcrumb [] { new Breadcrumb(Messages.get().Admin_Title, "administration") };
      }

      public void dispose() 
      {
      }

      // Creation order matters because the two-column GridLayout places children row by row, left
      // then right: headings, filters, lists, then button bars.
      public void createControl(final Composite parent, String args) 
      {
        final Account account = (Account)SecurityUtils.getSubject().getPrincipal();
        
        // A non-administrator sees an error dialog and gets an empty page, since the method
        // returns before any layout or widget is created.
        if (account.isAdministrator() == false)
        {
          MessageDialog.openError(parent.getShell(), Messages.get().Admin_Error_Access_Title, Messages.get().Admin_Error_Access);
          return;
        }
        
        parent.setLayout(new GridLayout(2, true));
        
        Label accountslabel = new Label(parent, SWT.NONE);
        accountslabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        accountslabel.setData(RWT.MARKUP_ENABLED, Boolean.TRUE);
        accountslabel.setText("<span style=\"font-size:18pt;\">" +
                               Messages.get().Admin_Account +
                               "</span>"); 
        
        Label projectslabel = new Label(parent, SWT.NONE);
        projectslabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        projectslabel.setData(RWT.MARKUP_ENABLED, Boolean.TRUE);
        projectslabel.setText("<span style=\"font-size:18pt;\">" +
                               Messages.get().Admin_Projects +
                               "</span>");
        
        
        /*
         * Create input filter 
         */
        
        Composite accountActions = new Composite(parent, SWT.NONE);
        accountActions.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        accountActions.setLayout(new GridLayout(2, false));
        
        Label accountFilterLabel = new Label(accountActions, SWT.NONE);
        accountFilterLabel.setImage(UIPages.loadImage(parent.getDisplay(), "resources/icons/0348-filter.png"));
        
        final Text accountFilterInput = new Text(accountActions, SWT.BORDER);
        accountFilterInput.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Each keystroke stores the text and re-queries all accounts; the `accounts` field it
        // fills is assigned further down, before the page can take input.
        accountFilterInput.addModifyListener(new ModifyListener() 
        {
          public void modifyText(ModifyEvent me) 
          {
            accountFilter = accountFilterInput.getText();
            loadAccounts();
          }
        });
        
        Composite projectActions = new Composite(parent, SWT.NONE);
        projectActions.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        projectActions.setLayout(new GridLayout(2, false));

        Label projectFilterLabel = new Label(projectActions, SWT.NONE);
        projectFilterLabel.setImage(UIPages.loadImage(parent.getDisplay(), "resources/icons/0348-filter.png"));
                
        final Text projectFilterInput = new Text(projectActions, SWT.BORDER);
        projectFilterInput.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        projectFilterInput.addModifyListener(new ModifyListener() 
        {
          public void modifyText(ModifyEvent me) 
          {
            projectFilter = projectFilterInput.getText();
            loadProjects();
          }
        });
        
        /*
         * Create list of accounts
         */
        accounts = new org.eclipse.swt.widgets.List(parent, SWT.BORDER | 
                                                                SWT.VERTICAL);
        
        // Both lists take the full cell, start at the top and keep at least 200 pixels of height.
        GridData toplayout = new GridData(GridData.FILL_BOTH); 
        toplayout.verticalAlignment = GridData.BEGINNING;
        toplayout.grabExcessVerticalSpace = true;
        toplayout.minimumHeight = 200;
        
        accounts.setLayoutData(toplayout);
        accounts.addSelectionListener(new SelectionAdapter()
        {
          public void widgetSelected(SelectionEvent e) 
          {
            
          }
        });
        accounts.addMouseListener(new MouseAdapter()
        {
          public void mouseDoubleClick(MouseEvent e)
          {
            // Only the first selected name is used; the matching Account comes from `allaccounts`.
            if (accounts.getSelectionCount() > 0)
            {
              Account selected = getAccountByName(accounts.getSelection()[0]);
              EditAccountDialog editUser = new EditAccountDialog(parent.getShell(), selected);
              int res = editUser.open();
              // A cancelled dialog changes nothing.
              if (res == Dialog.OK)
              {
                // A password of four characters or fewer is not stored, e.g. "abcd" leaves the old
                // password while "abcde" replaces it; the account's other fields are updated
                // either way.
                if (editUser.getPassword().length() > 4)
                  DbHelpers.AccountSetPassword(selected, editUser.getPassword());
                DbHelpers.AccountUpdate(editUser.getAccount());
              }
            }
          }
        });
                                                            
        loadAccounts();

        /*
         * Create list for projects 
         */
        
        projects = new org.eclipse.swt.widgets.List(parent, SWT.BORDER | 
                                                            SWT.VERTICAL);
        
        GridData toplayout1 = new GridData(GridData.FILL_BOTH); 
        toplayout1.verticalAlignment = GridData.BEGINNING;
        toplayout1.grabExcessVerticalSpace = true;
        toplayout1.minimumHeight = 200;
                                                            
        projects.setLayoutData(toplayout1);
        projects.addSelectionListener(new SelectionAdapter()
        {
          public void widgetSelected(SelectionEvent e) 
          {
            // The remove button's state follows the selection, so it is enabled only while a
            // project is selected.
            removeProject.setEnabled(projects.getSelectionCount() > 0);
          }
        });
        projects.addMouseListener(new MouseAdapter()
        {
          public void mouseDoubleClick(MouseEvent e)
          {
            if (projects.getSelectionCount() > 0)
            {
              ProjectInfo selected = getProjectByName(projects.getSelection()[0]);
              ProjectInfoDialog infoDialog = new ProjectInfoDialog(parent.getShell(), selected);
              infoDialog.open();
            }
          }
        });
                            
        loadProjects();
        
        /*
         * Add action buttons
         */
        Composite accountActions1 = new Composite(parent, SWT.NONE);
        accountActions1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        accountActions1.setLayout(new GridLayout(1, false));

        Button addAccount = new Button(accountActions1, SWT.PUSH);
        addAccount.setText(Messages.get().Admin_AddAccount);
        addAccount.addSelectionListener(new SelectionAdapter()
        {
          public void widgetSelected(SelectionEvent e)
          {
            EditAccountDialog createUser = new EditAccountDialog(parent.getShell(), null);
            int res = createUser.open(); 
            if (res == Dialog.OK)
            {
              // New accounts are created only if the name is free; otherwise the error message is
              // built as prefix, a space, the name, then suffix.
              if (DbHelpers.AccountNameExists(createUser.getName()) == false)
              {
                DbHelpers.AccountCreate(createUser.getName(), createUser.getPassword(), createUser.getAccount().isAdministrator());
                loadAccounts();
              }
              else
              {
                MessageDialog.openError(parent.getShell(), Messages.get().Admin_Exists_Error_Title, Messages.get().Admin_Exists_Error_Pre+" "+createUser.getName()+Messages.get().Admin_Exists_Error_Suf);
              }
            }
          }
        });
        
        Composite projectActions1 = new Composite(parent, SWT.NONE);
        projectActions1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Two columns so that the create and remove buttons sit side by side.
        projectActions1.setLayout(new GridLayout(2, false));

        Button addProject = new Button(projectActions1, SWT.PUSH);
        addProject.setText(Messages.get().Admin_CreateProject);
        addProject.addSelectionListener(new SelectionAdapter()
        {
          public void widgetSelected(SelectionEvent e)
          {
            CreateProjectDialog projectDialog = new CreateProjectDialog(parent.getShell());
            int res = projectDialog.open(); 
            if (res == Dialog.OK)
            {
              Project project = projectDialog.getProject();
              DbHelpers.ProjectCreate(project);
              loadProjects();
            }
          }
        });

        removeProject = new Button(projectActions1, SWT.PUSH);
        // Starts disabled because nothing is selected when the list is first filled.
        removeProject.setEnabled(false);
        removeProject.setText(Messages.get().Admin_RemoveProject);
        removeProject.addSelectionListener(new SelectionAdapter()
        {
          public void widgetSelected(SelectionEvent e)
          {
            if (projects.getSelectionCount() > 0)
            {
              String projectToRemove = projects.getSelection()[0];
              // The project is looked up by exact name in the cached list; if it is gone from the
              // cache, nothing happens.
              ProjectInfo pr = getProject(projectToRemove);
              if (pr != null)
              {
                synchronized(this)
                {
                  // Teardown order: each table is dumped before it is dropped, and the resources
                  // are zipped into the archive folder before they are removed; the project record
                  // goes last but one, then the list is reloaded. The archive name is the project
                  // name, an underscore and the current epoch milliseconds, e.g. "demo_123.zip"
                  // for project "demo" at millisecond 123.
                  DbHelpers.ResponseDumpTable(pr.name);
                  DbHelpers.ResponseDropTable(pr.name);
                  DbHelpers.LogDropTable(pr.name);
                  DbHelpers.UsersDumpTable(pr.name);
                  DbHelpers.UsersDropTable(pr.name);
                  Resources.ZIPResources(pr.name, Resources.Archivpath()+"/"+pr.name+"_"+System.currentTimeMillis()+".zip");
                  DbHelpers.ProjectRemove(pr);
                  Resources.Remove(pr.name);
                  loadProjects();
                }
              }
            }
          }
        });
      }
      
      // Returns the first cached account whose name matches exactly, or null when there is none.
      Account getAccountByName(String acc)
      {
        for (Account a : allaccounts)
        {
          if (a.name.equals(acc))
            return a;
        }
        return null;
      }
      
      ProjectInfo getProjectByName(String ps)
      {
        for (ProjectInfo a : allprojects)
        {
          if (a.name.equals(ps))
            return a;
        }
        return null;
      }

      // Re-reads every project, then keeps a name when the trimmed filter is empty, or when the
      // name contains the filter ignoring case. The filter itself is not trimmed for the match, so
      // "Sur" matches "MySurvey" but " Sur" does not.
      void loadProjects()
      {
        allprojects  = DbHelpers.ProjectsAll();
        
        List<String> ps = new ArrayList<String>();
        for (int i=0; i<allprojects.size();i++)
        {
          if (projectFilter.trim().length() == 0)
          {
            ps.add(allprojects.get(i).name);
          }
          else
          {
            if (allprojects.get(i).name.toLowerCase().contains(projectFilter.toLowerCase()))
            {
              ps.add(allprojects.get(i).name);
            }
          }
        }
        projects.setItems(ps.toArray(new String[0]));
      }
      
      // Same exact-name search over `allprojects` as `getProjectByName`; returns null when nothing
      // matches.
      ProjectInfo getProject(String name)
      {
        for (ProjectInfo i: allprojects)
        {
          if (i.name.equals(name)) return i;
        }
        return null;
      }
      
      // Same filtering as `loadProjects`, applied to account names and the account list widget.
      void loadAccounts()
      {
        allaccounts  = DbHelpers.AccountsAll();
        
        List<String> as = new ArrayList<String>();
        for (int i=0; i<allaccounts.size();i++)
        {
          if (accountFilter.trim().length() == 0)
          {
            as.add(allaccounts.get(i).name);
          }
          else
          {
            if (allaccounts.get(i).name.toLowerCase().contains(accountFilter.toLowerCase()))
            {
              as.add(allaccounts.get(i).name);
            }
          }
        }
        accounts.setItems(as.toArray(new String[0]));
      }
    };
  }
}
