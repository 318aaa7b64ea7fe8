/*
 * Lets the user pick a language for a new questionnaire and turns that choice into a file name.
 * createDialogArea fills a read-only combo from parallel label and key arrays, with a "Default"
 * entry at index 0 followed by every ISO language. The selection listener rewrites
 * questionnairename, which getValue returns.
 */
package de.evsania.qtafi.surveymanager.rap.pages;

import de.evsania.qtafi.surveymanager.lang.Messages;

import java.util.Locale;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class CreateQuestionnaireDialog extends Dialog {
	private static final long serialVersionUID = 1L;

	public CreateQuestionnaireDialog(Shell parentShell) {
		super(parentShell);
	}
	
	String questionnairename = "";
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(Messages.get().Dialog_CreateQuest_NewQuest);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(2, false));
		
		Label label = new Label(container, SWT.NONE);
		label.setText(Messages.get().Dialog_CreateQuest_Language + ":");
		
		Combo locales = new Combo(container, SWT.READ_ONLY);
		
		int len = Locale.getISOLanguages().length;
		// One slot more than the ISO list, so index 0 can hold the default entry and combo index i
		// maps straight to keys[i].
		final String[] labels = new String[len + 1];
		final String[] keys = new String[len + 1];
		labels[0] = "Default";
		keys[0] = "default";
		
		for(int i = 0; i < len; i++) {
			String isoCode = Locale.getISOLanguages()[i];
			labels[i + 1] = Locale.forLanguageTag(isoCode).getDisplayLanguage();
			keys[i + 1] = isoCode;
		}
		
		locales.setItems(labels);
		locales.setText(Messages.get().Dialog_CreateQuest_Default);
		locales.select(0);
		// Matches the preselected Default entry, so closing without touching the combo still
		// yields index.qml.
		questionnairename = "index.qml";
		
		locales.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Combo combo = (Combo) e.getSource();
				String selectedKey = keys[combo.getSelectionIndex()];
				
				// The default key gives index.qml, and any other ISO code gives a suffixed name;
				// for example, "fr" gives index_fr.qml.
				if(selectedKey.equals("default"))
					questionnairename = "index.qml";
				else
					questionnairename = "index_" + selectedKey + ".qml";
			}
		});
		
		return container;
	}
	
	public String getValue() {
		return questionnairename;
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(400, 250);
	}
}
