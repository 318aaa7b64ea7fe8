/*
 * Creates a new account or edits an existing one. A null account is replaced by a placeholder with
 * id -1, and the dialog treats id < 0 as create mode, where the name is editable and project
 * assignment is disabled. Assigning or unassigning a project acts on the database at once, and
 * loadProjects then rebuilds the project table. Name, password and the admin flag are taken only
 * in okPressed, for the caller to read through the getters after OK.
 */
package de.evsania.qtafi.surveymanager.rap.pages;

import de.evsania.qtafi.surveymanager.auth.Account;
import de.evsania.qtafi.surveymanager.lang.Messages;
import de.evsania.qtafi.surveymanager.model.Project;
import de.evsania.qtafi.surveymanager.rap.UIPages;
import de.evsania.qtafi.surveymanager.util.DbHelpers;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class EditAccountDialog extends Dialog {
	private static final long serialVersionUID = 1L;
	
	String name;
	String password;
	Text   namefield;
	Text   passwordfield;
	Text   passwordfield2;
	Button admin;
	Account account;
	Table projects;
	
	public EditAccountDialog(Shell shell, final Account account) {
		super(shell);
		
		this.account = account;		
		if(this.account == null)
			this.account = new Account(-1, "");
	}
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if(account.id < 0) {
			shell.setText(Messages.get().Dialog_EditUser_Create);
		}else {
			shell.setText(Messages.get().Dialog_EditUser_Account + " " + account.name);
		}
	}
	
	@Override
	protected Control createDialogArea(final Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(2, false));
		
		Label namel = new Label(container, SWT.NONE);
		namel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		namel.setText("Name");
		// An existing account keeps its name, so the field is read-only and only a new account can
		// type one.
		if(account.id >= 0)
			namefield = new Text(container, SWT.BORDER | SWT.READ_ONLY);
		else
			namefield = new Text(container, SWT.BORDER);
		namefield.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if(account != null)
			namefield.setText(account.name);
		
		Label assignl = new Label(container, SWT.NONE);
		assignl.setLayoutData(new GridData());
		assignl.setText(Messages.get().Dialog_EditUser_AssignedProjects);
		projects = new Table(container, SWT.BORDER);
		// The project table and the add button both stay disabled while the account id is
		// negative.
		if(account.id < 0)
			projects.setEnabled(false);
		GridData griddata = new GridData();
		griddata.horizontalAlignment = SWT.FILL;
		griddata.verticalAlignment = SWT.FILL;
		griddata.heightHint = 200;
		projects.setLayoutData(griddata);
		projects.setLinesVisible(true);
		projects.setHeaderVisible(true);
		
		// The three columns hold the project name, the account's role in it, and a remove button
		// that loadProjects places in column 2.
		TableColumn name = new TableColumn(projects, SWT.NONE);
		name.setText(Messages.get().Dialog_EditUser_Name);
		name.setWidth(300);
		TableColumn role = new TableColumn(projects, SWT.NONE);
		role.setText(Messages.get().Dialog_EditUser_Role);
		role.setWidth(100);
		TableColumn remove = new TableColumn(projects, SWT.NONE);
		remove.setText(Messages.get().Dialog_EditUser_Remove);
		remove.setWidth(100);
		
		loadProjects();
		
		Label empty = new Label(container, SWT.NONE);
		empty.setLayoutData(new GridData());
		
		Button add = new Button(container, SWT.PUSH);
		if(account.id < 0)
			add.setEnabled(false);
		add.setLayoutData(new GridData());
		add.setText(Messages.get().Dialog_AssignProject_Title);
		add.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				AssignProjectDialog apd = new AssignProjectDialog(parent.getShell(), account);
				int res = apd.open();
				// Reloads only on OK, so a cancelled assignment leaves the table as it is.
				if(res == OK)
					loadProjects();
			}
		});
		
		Label passwordl = new Label(container, SWT.NONE);
		passwordl.setText(Messages.get().Dialog_EditUser_Password);
		passwordl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		passwordfield = new Text(container, SWT.BORDER | SWT.PASSWORD);
		passwordfield.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				
		Label passwordl2 = new Label(container, SWT.NONE);
		passwordl2.setText(Messages.get().Dialog_EditUser_RetypePassword);
		passwordl2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		passwordfield2 = new Text(container, SWT.BORDER | SWT.PASSWORD);
		passwordfield2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label adminl = new Label(container, SWT.NONE);
		adminl.setText("Administrator");
		adminl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		admin = new Button(container, SWT.CHECK);
		admin.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Preselected from the account, and the change is written back in okPressed.
		admin.setSelection(account.isAdministrator());
				
		return container;
	}

	/**
	 * Each row's TableItem carries its TableEditor as data. The editor's button is a separate
	 * child of the table, so the button and the editor are disposed along with the item; otherwise
	 * old buttons would stay over the rebuilt rows.
	 */
	void loadProjects() {
		for(TableItem t : projects.getItems()) {
			TableEditor te = (TableEditor) t.getData();
			te.getEditor().dispose();
			te.dispose();
			t.dispose();
		}
		
		List<Project> ps = DbHelpers.ProjectsForAccount(account);
		
		for(final Project p : ps) {
			final TableItem tableItem = new TableItem(projects, SWT.NONE);
			tableItem.setText(new String[] {p.name, p.asRole});
			
			final TableEditor te = new TableEditor(projects);
			te.grabHorizontal = true;
			te.grabVertical = true;
			tableItem.setData(te);
	
			Button bb = new Button(projects, SWT.PUSH);
			bb.setImage(UIPages.loadImage(getParentShell().getDisplay(), "resources/icons/0173-bin.png"));
			bb.computeSize(SWT.DEFAULT, projects.getItemHeight() - 3);
			bb.addSelectionListener(new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Unassigns in the database immediately, whether or not the dialog is later
					// confirmed, then rebuilds the table, which disposes this button too.
					DbHelpers.UnassignProject(account, p);
					loadProjects();
				}
			});
			
			// Column 2 is the remove column, and grabHorizontal and grabVertical make the button
			// fill the cell.
			te.setEditor(bb, tableItem, 2);
		}
	}
	
	@Override
	protected void okPressed() {
		// Read before super.okPressed closes the dialog and disposes the fields.
		name = namefield.getText().trim();
		
		// The password stays "" when the first field is blank. When the two entries differ, an
		// error message is shown and the dialog stays open.
		password = ""; 
		if(passwordfield.getText().trim().length() > 0) {
			// The comparison uses the untrimmed texts, but the stored password is trimmed. For
			// example, "abc " in both fields gives "abc", while "abc" and "abc " show the error.
			if(passwordfield.getText().equals(passwordfield2.getText()))
				password = passwordfield.getText().trim();
			else {
				MessageDialog.openError(getShell(), 
						Messages.get().Dialog_EditUser_Error_Title, 
						Messages.get().Dialog_EditUser_Error_Text);
				return;
			}
		}
		
		// The admin flag is applied to the account object when the dialog closes with OK.
		account.setAdministrator(admin.getSelection());
		super.okPressed();
	}

	/**
	 * Null until okPressed has run.
	 */
	public String getName() {
		return name;
	}

	public Account getAccount() {
		return account;
	}
	
	public String getPassword() {
		return password;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(750, 650);
	}
}
