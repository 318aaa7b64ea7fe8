package de.evsania.qtafi.surveymanager.rap.pages;

import de.evsania.qtafi.surveymanager.lang.Messages;
import de.evsania.qtafi.surveymanager.rap.report.ReportItem;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog that shows the properties of one report item, as the item builds them in createDialog
 * (a label and a control per row). OK hands the values to the item, Cancel drops them. The
 * apply-to-all button copies them to every item of the same kind on the report page and closes
 * the dialog with OK.
 */
public class ReportPropertyDialog extends Dialog {
	private static final long serialVersionUID = 1L;

	private static final int APPLY_TO_ALL_ID = IDialogConstants.CLIENT_ID + 1;

	final ReportItem item;

	/**
	 * Set by the caller before open; the apply-to-all button needs it.
	 */
	ReportPage reportpage;

	public ReportPropertyDialog(Shell parentShell, ReportItem item) {
		super(parentShell);
		this.item = item;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(Messages.get().Dialog_ReportProperty_Title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(2, false));
		item.createDialog(container);
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, APPLY_TO_ALL_ID, Messages.get().ReportPage_ApplyToAll, false);
		super.createButtonsForButtonBar(parent);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == APPLY_TO_ALL_ID) {
			// applyToAll runs item.onOk itself while the dialog's widgets still exist, so the
			// dialog is closed without a second onOk.
			reportpage.applyToAll(item);
			setReturnCode(OK);
			close();
			return;
		}
		super.buttonPressed(buttonId);
	}

	@Override
	protected void okPressed() {
		// Read before super.okPressed, which disposes the item's dialog controls.
		item.onOk();
		super.okPressed();
	}

	@Override
	protected void cancelPressed() {
		item.onCancel();
		super.cancelPressed();
	}

	@Override
	protected Point getInitialSize() {
		return new Point(500, 400);
	}
}
