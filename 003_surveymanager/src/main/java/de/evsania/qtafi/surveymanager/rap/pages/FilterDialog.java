package de.evsania.qtafi.surveymanager.rap.pages;

import de.evsania.qtafi.surveymanager.lang.Messages;
import de.branolix.qtafi4.model.Filter;
import de.branolix.qtafi4.model.Question;
import de.branolix.qtafi4.model.Value;
import de.branolix.qtafi4.model.Variable;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog that sets the variable and value of one filter condition on the referenced question. A
 * CV question chooses one of its categories (its variable is fixed), an MD question one of its
 * items (the value is fixed), any other type a variable and a value, which may also be typed.
 * getFilter returns the condition as given until the dialog closed with OK.
 */
public class FilterDialog extends Dialog {
	private static final long serialVersionUID = 1L;

	final Question question;
	Filter filter;

	Combo variables;
	Combo values;

	public FilterDialog(Shell parentShell, Question question, Filter filter) {
		super(parentShell);
		this.question = question;
		this.filter = filter;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(Messages.get().Dialog_Filter_Title);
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

		if (!question.type.equals("CV")) {
			Label variablelabel = new Label(container, SWT.NONE);
			variablelabel.setText(Messages.get().QuestEditor_Variable);
			variables = new Combo(container, SWT.READ_ONLY);
			variables.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			for (Variable v : question.getVariables()) {
				// MD items are shown with their label, other variables by name.
				if (question.type.equals("MD"))
					variables.add(v.name + " - " + v.getCleanedLabel());
				else
					variables.add(v.name);
				if (v.name != null && v.name.equals(filter.variable))
					variables.select(variables.getItemCount() - 1);
			}
		}

		if (!question.type.equals("MD")) {
			Label valuelabel = new Label(container, SWT.NONE);
			valuelabel.setText(Messages.get().QuestEditor_Categories);
			// CV categories are chosen only; for the other types a value can be typed as well.
			values = new Combo(container, question.type.equals("CV") ? SWT.READ_ONLY : SWT.DROP_DOWN);
			values.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			for (Value v : question.getValues()) {
				values.add(v.key + " - " + v.getCleanedLabel());
				if (v.key != null && v.key.equals(filter.value))
					values.select(values.getItemCount() - 1);
			}
			if (values.getSelectionIndex() < 0 && filter.value != null && !question.type.equals("CV"))
				values.setText(filter.value);
		}

		return container;
	}

	@Override
	protected void okPressed() {
		String variable;
		String value;
		String label;

		if (question.type.equals("CV")) {
			variable = question.getCVVariable();
		} else if (variables.getSelectionIndex() >= 0) {
			variable = question.getVariables().get(variables.getSelectionIndex()).name;
		} else {
			variable = filter.variable;
		}

		if (question.type.equals("MD")) {
			value = question.getMDValue();
			label = variables.getText();
		} else {
			// A chosen category gives its key; typed text is taken as the value itself.
			if (values.getSelectionIndex() >= 0
					&& values.getText().equals(values.getItem(values.getSelectionIndex()))) {
				value = question.getValues().get(values.getSelectionIndex()).key;
			} else {
				value = values.getText();
			}
			if (question.type.equals("CV"))
				label = values.getText();
			else
				label = variable + " = " + value;
		}

		// Read before super.okPressed, which disposes the widgets. The operator of the given
		// condition is kept.
		Filter result = new Filter(variable, value, filter.operator);
		result.ref = question.uid;
		result.label = question.id + ": " + label;
		filter = result;
		super.okPressed();
	}

	public Filter getFilter() {
		return filter;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(450, 250);
	}
}
