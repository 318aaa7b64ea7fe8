/*
 * Shows a dialog for the options of one questionnaire file, which currently holds a single
 * right-to-left text direction checkbox. The constructor loads the options object from the session
 * question database for that file. The checkbox listener writes "rtl" or "ltr" straight into that
 * object. On OK it is stored back to the same file's database.
 */
package de.evsania.qtafi.surveymanager.rap.pages;

import de.evsania.qtafi.surveymanager.lang.Messages;
import de.evsania.qtafi.surveymanager.util.SessionResource;
import de.branolix.qtafi4.model.QuestionnaireOptions;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class QuestionnaireOptionsDialog extends Dialog {
	private static final long serialVersionUID = 1L;
	final String filename;
	final QuestionnaireOptions options;
	protected QuestionnaireOptionsDialog(Shell parentShell, String filaname) {
		super(parentShell);
		this.filename = filaname;
		// The options are fetched once, here, so the checkbox and okPressed both work on this same
		// object.
		this.options = SessionResource.QuestionDB(filename).getOptions();
	}
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(Messages.get().Dialog_QuestOptions_Title);
	}
	@Override
	protected Control createDialogArea(Composite parentt) {
		Composite container = (Composite) super.createDialogArea(parentt);
		container.setLayout(new GridLayout(2, true));
		
		Label label = new Label(container, SWT.NONE);
		label.setText(Messages.get().Dialog_QuestOptions_TextDirection);
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		final Button pagedir = new Button(container, SWT.CHECK);
		pagedir.setText(Messages.get().Dialog_QuestOptions_RightToLeft);
		pagedir.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The box starts checked only when pagedir is exactly "rtl"; "ltr" or any other value
		// leaves it unchecked.
		pagedir.setSelection(options.pagedir.equals("rtl"));
		pagedir.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if(pagedir.getSelection())
					options.pagedir = "rtl";
				else
					options.pagedir = "ltr";
			}
		});
		
		return container;
	}
	@Override
	protected void okPressed() {
		// Only OK calls setOptions for the file; Cancel closes without calling it.
		SessionResource.QuestionDB(filename).setOptions(options);
		super.okPressed();
	}
}
