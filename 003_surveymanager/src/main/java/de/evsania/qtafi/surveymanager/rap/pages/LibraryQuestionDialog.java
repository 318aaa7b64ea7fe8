/*
 * Keeps the edit state in two fields, the cloned question and the visibility code.
 * createDialogArea fills the widgets from these fields, and okPressed writes the widgets back into
 * them. After Cancel the getters therefore still return the starting values. The full question
 * text sits above the two editable rows as a label that spans both grid columns.
 */
package de.evsania.qtafi.surveymanager.rap.pages;

import de.evsania.qtafi.surveymanager.lang.Messages;
import de.evsania.qtafi.surveymanager.model.LibQuestion;
import de.evsania.qtafi.surveymanager.util.LibraryUtils;
import de.branolix.qtafi4.model.Question;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog that edits the subject and the visibility (public or private) of a library question.
 * The question is copied, so the one handed in stays unchanged; getQuestion and getPublicity
 * carry the edits only after the dialog closed with OK.
 */
public class LibraryQuestionDialog extends Dialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Set in the constructor from libquestion.question.clone(); okPressed changes only its
	 * subject.
	 */
	Question question;
	/**
	 * Holds whatever visibility code the LibQuestion carried until OK, then LibraryUtils.PUBLIC or
	 * LibraryUtils.PRIVATE.
	 */
	int publicity;

	Text subject;
	Button publicbutton;

	public LibraryQuestionDialog(Shell parentShell, LibQuestion libquestion) {
		super(parentShell);
		this.question = libquestion.question.clone();
		this.publicity = libquestion.visibility;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(Messages.get().Editor_Library);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(2, false));

		Label questionlabel = new Label(container, SWT.NONE);
		GridData questiondata = new GridData(GridData.FILL_HORIZONTAL);
		questiondata.horizontalSpan = 2;
		questionlabel.setLayoutData(questiondata);
		questionlabel.setText(question.toString());

		Label subjectlabel = new Label(container, SWT.NONE);
		subjectlabel.setText(Messages.get().Dialog_LibraryQuest_MeanSubject);
		subject = new Text(container, SWT.BORDER);
		subject.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		subject.setText(question.subject);

		Label visibilitylabel = new Label(container, SWT.NONE);
		visibilitylabel.setText(Messages.get().Dialog_LibraryQuest_Visibility);
		publicbutton = new Button(container, SWT.CHECK);
		publicbutton.setText(Messages.get().Dialog_LibraryQuest_Public);
		// The box is ticked only when the code equals LibraryUtils.PUBLIC, so any other incoming
		// value shows as private.
		publicbutton.setSelection(publicity == LibraryUtils.PUBLIC);

		return container;
	}

	@Override
	protected void okPressed() {
		// Read before super.okPressed, which disposes the fields.
		question.subject = subject.getText();
		// The box has only two states, so OK always stores one of the two codes; an unticked box
		// gives PRIVATE whatever value came in.
		publicity = publicbutton.getSelection() ? LibraryUtils.PUBLIC : LibraryUtils.PRIVATE;
		super.okPressed();
	}

	public Question getQuestion() {
		return question;
	}

	public int getPublicity() {
		return publicity;
	}

	@Override
	protected Point getInitialSize() {
		// A fixed starting size in pixels for the label row plus the two edit rows.
		return new Point(450, 250);
	}
}
