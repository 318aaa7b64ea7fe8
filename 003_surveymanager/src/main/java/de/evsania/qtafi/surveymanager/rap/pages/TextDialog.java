package de.evsania.qtafi.surveymanager.rap.pages;

import de.evsania.qtafi.surveymanager.lang.Messages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog that edits a block of text, one "key TAB label" line per entry. getText returns the
 * edited text only after the dialog closed with OK.
 */
public class TextDialog extends Dialog {
	private static final long serialVersionUID = 1L;

	Text input;
	String text;

	public TextDialog(Shell parentShell, String text) {
		super(parentShell);
		this.text = text;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(Messages.get().Dialog_Text_Title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout());

		input = new Text(container, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		input.setLayoutData(new GridData(GridData.FILL_BOTH));
		input.setText(text);

		return container;
	}

	@Override
	protected void okPressed() {
		// Read before super.okPressed, which disposes the text field.
		text = input.getText();
		super.okPressed();
	}

	public String getText() {
		return text;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(500, 400);
	}
}
