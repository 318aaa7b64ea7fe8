/*
 * Lists, for one variable of a project, how often each category occurs in either response data or
 * log data, with counts and percentages. The constructor stores the variable, project and source
 * type; createDialogArea fetches a DbHelpers.FrequencyData and fills a scrolled table from it, and
 * the button bar is cut down to a single close button.
 */
package de.evsania.qtafi.surveymanager.rap.pages;

import de.evsania.qtafi.surveymanager.lang.Messages;
import de.evsania.qtafi.surveymanager.util.DbHelpers;

import java.text.DecimalFormat;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.rap.rwt.RWT;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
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

public class VariableFrequencyDialog extends Dialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Chooses the data source: TYPE_RESPONSE_DATA reads response frequencies, and any other value,
	 * including TYPE_LOG_DATA, reads log frequencies.
	 */
	public static final int TYPE_RESPONSE_DATA = 1;
	public static final int TYPE_LOG_DATA = 2;
	final String variable;
	final int type;
	final String projectname;
	
	/**
	 * Pattern ##.0 gives one decimal place and no leading zero below 1, for example 37.5 for 3 of
	 * 8 and .5 for 1 of 200.
	 */
	DecimalFormat format=new DecimalFormat("##.0");
	
	
	public VariableFrequencyDialog(Shell parentShell, String projectname, final String variable, int type) {
		super(parentShell);
		this.type = type;
		this.variable = variable;
		this.projectname = projectname;
	}
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
	    shell.setText( Messages.get().Dialog_Frequency_TitlePrefix+" "+variable);
	}
	
	@Override
	 protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea( parent );
		
		container.setLayout(new GridLayout(1,true));
		
		Label label = new Label(container, SWT.NONE);
		label.setData(RWT.MARKUP_ENABLED, true);
		// The variable name is escaped because the label renders markup.
		label.setText("<span style=\"font-size:16pt;\">Frequency of "+escapeMarkup(variable)+"</span>");
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		ScrolledComposite scrolled = new ScrolledComposite(container, SWT.V_SCROLL | SWT.H_SCROLL);
		scrolled.setLayoutData(new GridData(GridData.FILL_BOTH));

		Table frequencytable = new Table(scrolled, SWT.BORDER);
		frequencytable.setHeaderVisible(true);
		frequencytable.setLinesVisible(true);
		
		TableColumn column1 = new TableColumn(frequencytable, SWT.NONE);
		column1.setText(Messages.get().Dialog_Frequency_Category);
		column1.setWidth(200);
		TableColumn column2 = new TableColumn(frequencytable, SWT.NONE);
		column2.setText(Messages.get().Dialog_Frequency_Count);
		column2.setAlignment(SWT.RIGHT);
		column2.setWidth(100);
		TableColumn column3 = new TableColumn(frequencytable, SWT.NONE);
		column3.setText(Messages.get().Dialog_Frequency_Percentage);
		column3.setAlignment(SWT.RIGHT);
		column3.setWidth(100);

		DbHelpers.FrequencyData frequ = null;
		if (this.type == TYPE_RESPONSE_DATA) {
			frequ = DbHelpers.ResponseFrequency(projectname,variable);
		}
		else {
			frequ = DbHelpers.LogFrequency(projectname,variable);
		}
		
		// Rows follow the map's key order. The percentage is the count divided by frequ.total
		// times 100; a count of 1 in a total of 3 gives 33.333..., shown as 33.3.
		for (String cat : frequ.frequ.keySet()) {
			TableItem row = new TableItem(frequencytable, SWT.NONE);
			row.setText(0,cat);
			row.setText(1,Integer.toString(frequ.frequ.get(cat)));
			row.setText(2,format.format(((double)frequ.frequ.get(cat)/(double)frequ.total) * 100.0f));
		}
		// Only sets the header sort indicator; the rows are not reordered.
		frequencytable.setSortColumn(column1);
		
		scrolled.setContent(frequencytable);		
		// The minimum size is taken after the rows are added so the scroll area covers the whole
		// table.
		scrolled.setMinSize( frequencytable.computeSize( SWT.DEFAULT, SWT.DEFAULT ));
		scrolled.setExpandHorizontal( true );
		scrolled.setExpandVertical( true );
		
		return container;
	}
	
	/**
	 * Returning null for Cancel leaves one button, and every other button gets the Close label, so
	 * the OK button serves to close the dialog.
	 */
	@Override
	 protected Button createButton( Composite parent, int id, final String label, final boolean defaultButton )
	 {
		if( id == IDialogConstants.CANCEL_ID ) {
		   return null;
		}
		return super.createButton( parent, id, Messages.get().Dialog_Frequency_Close, defaultButton );
	 }
	
	/**
	 * Fixed starting size of 520 by 700 pixels.
	 */
	protected Point getInitialSize() {
		return new Point(520, 700);
	}

	/**
	 * Same escaping as in UsersPage: & goes first so the entities added later are not escaped
	 * again, and null stays null.
	 */
	private static String escapeMarkup(String s) {
		if (s == null) return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
