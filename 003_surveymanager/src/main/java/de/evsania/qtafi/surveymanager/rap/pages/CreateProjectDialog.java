/*
 * Asks for a new project name and builds a Project from it. The OK button starts disabled in
 * createButtonBar, and each text change re-enables it only while validName accepts the typed text.
 * okPressed copies the text into the name field, which getProject then uses, so getProject belongs
 * after the dialog has closed with OK.
 */
package de.evsania.qtafi.surveymanager.rap.pages;

import de.evsania.qtafi.surveymanager.lang.Messages;
import de.evsania.qtafi.surveymanager.model.Project;
import de.evsania.qtafi.surveymanager.util.DbHelpers;

import java.util.Date;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CreateProjectDialog extends Dialog {
	private static final long serialVersionUID = 1L;
	
	protected CreateProjectDialog(Shell parentShell) {
		super(parentShell);
	}
	
	Text input;
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(Messages.get().Dialog_CreateProject_Title);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout());
	
		Label projectname = new Label(container, SWT.NONE);
		projectname.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		projectname.setText(Messages.get().Dialog_CreateProject_ProjectName);
		
		input = new Text(container, SWT.BORDER);
		input.addModifyListener(new ModifyListener() {		
			public void modifyText(ModifyEvent e) {
				// Runs on every keystroke, so each edit also triggers a database lookup through
				// validName.
				getButton(IDialogConstants.OK_ID).setEnabled(validName());
			}
		});
		input.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		return container;
	}
	
	@Override
	protected Control createButtonBar(Composite parent) {
		Control bb = super.createButtonBar(parent);
		// Stays disabled until the first edit, since an empty field never passes validName.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
		return bb;
	}
	
	/**
	 * Both dates get the time of this call, and the name is still null unless okPressed has run.
	 */
	public Project getProject() {
		Project project = new Project(-1, name);
		project.startdate = new Date();
		project.enddate = new Date();
		project.authenticationmode = "OPEN";
		project.logmode = "OFF";
		return project;
	}
	
	String name = null;
	
	/**
	 * Accepts at least three characters with no space, '?' or '#', and only if no project of that
	 * name exists yet. For example, "ab" and "my survey" fail, while "survey1" passes unless it is
	 * already taken.
	 */
	boolean validName() {
		String name = input.getText();
		
		if(name.length() < 3)
			return false;
		if(name.contains(" "))
			return false;
		if(name.contains("?"))
			return false;
		if(name.contains("#"))
			return false;
		
		return !DbHelpers.ProjectExists(name);
	}
	
	@Override
	protected void okPressed() {
		// Read here because super.okPressed closes the dialog and disposes the text widget.
		name = input.getText();
		super.okPressed();
	}

	@Override
	protected Point getInitialSize() {
		return new Point(450, 300);
	}
}
