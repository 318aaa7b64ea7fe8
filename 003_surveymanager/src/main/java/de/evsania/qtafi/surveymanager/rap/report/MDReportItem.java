package de.evsania.qtafi.surveymanager.rap.report;

import de.evsania.qtafi.surveymanager.lang.Messages;
import de.evsania.qtafi.surveymanager.rap.export.ChartData;
import de.evsania.qtafi.surveymanager.rap.export.Report;
import de.evsania.qtafi.surveymanager.rap.export.TabularReportData;
import de.evsania.qtafi.surveymanager.rap.export.TabularReportData.Cell;
import de.branolix.qtafi4.model.Question;
import de.branolix.qtafi4.model.Value;
import de.branolix.qtafi4.model.Variable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class MDReportItem extends ReportItem {

	private static final long serialVersionUID = 1L;

	Button chartbutton;
	Button totalbutton;
	Button countbutton;
	Button percentbutton;
	Text titleInput;
	/**
	 * Set by the remove button and applied only in onOk, which then clears breakElement; until
	 * then only the dialog's text shows "--".
	 */
	boolean removeBreak = false;
	/**
	 * Source of every count used by table, tableXcv, tableXmd, both sum methods and missingData.
	 */
	ReportData data = new ReportData();
	
	public MDReportItem(Composite parent, int style, Question q) {
		super(parent, style, q);
	}

	@Override
	public void createDialog(Composite par) {
		// A removal pressed in an earlier dialog that was cancelled does not carry over.
		removeBreak = false;
		
		Label titlelabel = new Label(par, SWT.NONE);
		titlelabel.setText(Messages.get().ReportPage_Title);
		titlelabel.setLayoutData(new GridData(200,22));
		titleInput = new Text(par, SWT.BORDER);
		titleInput.setEditable(false);
		titleInput.setLayoutData( new GridData(GridData.FILL_HORIZONTAL));
		// SWT's setText rejects null, so title must be set before the dialog opens; the field is
		// not editable, so onOk reads the same text back.
		titleInput.setText(title);
	
		Label chartlabel = new Label(par, SWT.NONE);
		chartlabel.setText(Messages.get().ReportPage_Layout);
		chartlabel.setLayoutData(new GridData(200,22));
		chartbutton = new Button(par, SWT.CHECK);
		chartbutton.setText(Messages.get().ReportPage_Chart);
		chartbutton.setSelection(type==TYPE_CHART);
		
		Label totallabel = new Label(par, SWT.NONE);
		totallabel.setText(Messages.get().ReportPage_Totals);
		totallabel.setLayoutData(new GridData(200,22));
		totalbutton = new Button(par, SWT.CHECK);
		totalbutton.setText(Messages.get().ReportPage_ShowTotals);
		// options is a bit set: a box is ticked only when all bits of its own flag are set.
		totalbutton.setSelection((options&Report.OPTION_TOTALS)==Report.OPTION_TOTALS);

		Label showlabel = new Label(par, SWT.NONE);
		showlabel.setText(Messages.get().ReportPage_Show);
		GridData gd = new GridData();
		// A vertical span of 2 lets both radio buttons below sit beside this one label.
		gd.verticalSpan=2;
		showlabel.setLayoutData(gd);

		percentbutton = new Button(par, SWT.RADIO);
		percentbutton.setText(Messages.get().ReportPage_Percent);
		percentbutton.setSelection((options&Report.OPTION_PERCENT)==Report.OPTION_PERCENT);
		
		countbutton = new Button(par, SWT.RADIO);
		countbutton.setText(Messages.get().ReportPage_Count);
		countbutton.setSelection((options&Report.OPTION_COUNT)==Report.OPTION_COUNT);
		

		Label brelabel = new Label(par, SWT.NONE);
		brelabel.setText(Messages.get().ReportPage_Break);
		brelabel.setLayoutData(new GridData(200,22));
		final Text breaklist = new Text(par, SWT.BORDER|SWT.READ_ONLY);
		breaklist.setLayoutData( new GridData(GridData.FILL_HORIZONTAL));
		if(hasBreak()) {
			breaklist.setText(breakElement.toString());
		} else {
			breaklist.setText("--");
		}
		// This empty label fills the label cell, so the remove button lines up with the controls
		// above it.
		new Label(par, SWT.NONE).setText("");
		Button trash = new Button(par, SWT.PUSH);
		trash.setText(Messages.get().ReportPage_RemoveBreak);
		trash.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				removeBreak = true;
				breaklist.setText("--");
			}
		});

	}

	@Override
	public void onOk() {
		
		type = chartbutton.getSelection()
				?TYPE_CHART
				:TYPE_FREQUENCY;
		title = titleInput.getText();
		// Rebuilt from zero, so flags from earlier settings do not survive.
		options = 0;
		// Count wins over percent; if neither radio is selected, neither flag is set and only the
		// totals bit can remain.
		if(countbutton.getSelection()) {
			options |= Report.OPTION_COUNT;
		} else if(percentbutton.getSelection()) {
			options |= Report.OPTION_PERCENT;
		}
		if(totalbutton.getSelection()) {
			options |= Report.OPTION_TOTALS;
		}	
		
		if(removeBreak) {
			breakElement = null;
			removeBreak= false;
		}
		
		// Runs after type, title, options and the break are updated.
		super.onOk();
		
	}

	@Override
	public void toDocument(Report doc) {
		if(type == TYPE_CHART) {

			if(hasBreak()) {
				String bs = breakElement.text;
				doc.appendHead(this, Messages.get().ReportPage_BreakBy + " " +bs , typeLabel(options));
				// A break whose type is neither "CV" nor "MD" gets the head but no chart.
				if(breakElement.type.equals("CV")) {
					doc.appendChart(new ChartData(tableXcv()), options);
				} else  if(breakElement.type.equals("MD")) {
					doc.appendChart(new ChartData(tableXmd()), options);
				}
			} else {
				doc.appendHead(this, typeLabel(options));
				doc.appendChart(new ChartData(table()), options);
			}

		} else {
			
			if(hasBreak()) {
				String bs = breakElement.text; 
				doc.appendHead(this, Messages.get().ReportPage_BreakBy+ " "+bs , typeLabel(options));
				// Tables come only from the percent or count bit; with neither set, only the head
				// is written.
				if((options&Report.OPTION_PERCENT)==Report.OPTION_PERCENT) {
					if(breakElement.type.equals("CV")) {
						doc.appendTable(tableXcv(), options);
					} else  if(breakElement.type.equals("MD")) {
						doc.appendTable(tableXmd(), options);
					}
				}
				if((options&Report.OPTION_COUNT)==Report.OPTION_COUNT) {
					if(breakElement.type.equals("CV")) {
						doc.appendTable(tableXcv(), options);
					} else  if(breakElement.type.equals("MD")) {
						doc.appendTable(tableXmd(), options);
					}
				}
			} else {
				doc.appendHead(this, typeLabel(options));
				doc.appendTable(table(), options);
			}
		}
				
		// Written in every branch, chart or table, with or without a break.
		doc.appendMissingInfo(missingData(), options);
		
	}
	
	// ### Helper methods ### //
	
	/* 
	 * Returns counts, percentages and totals using statistical data provided by the 
	 * ReportData model.
	 */
	TabularReportData table() {
		TabularReportData table = new TabularReportData(options);
			
		// translate every element in group into Address
		AddressTuple[] varTuples = new AddressTuple[q.variables.size()];
		int i = 0;
		for(Variable v : q.variables) {
			varTuples[i++] = new AddressTuple(v.name, "*");
		}
		// Base for every percentage in this table. If it is 0, the double division gives NaN or
		// Infinity rather than throwing.
		int overall = data.get(new Address(varTuples));
	
		// translate every element in group into an Address and fill rows
		for(Variable v : q.variables) {
			// Example: c = 30 and overall = 120 give the cell 30 and 30/120*100 = 25.0.
			int c = data.get(v.name, "1");
			table.addRow(
					v.getCleanedLabel(),
					new TabularReportData.Cell(c, (double)c/(double)overall*100));
		}

		// add total row
		table.addTotalRow(Messages.get().ReportPage_Totals,
				new TabularReportData.Cell((int)sum(),(sum()/(double)overall*100)));
		
	 	return table;
	}

	/*
	 * Returns counts over the values of a single choice break question.
	 */
	TabularReportData tableXcv() {
		TabularReportData table = new TabularReportData(options);
		
		// Columns follow cv.values, and the lookup below uses only cv.variables.get(0), so the
		// break needs at least one variable.
		Question cv = breakElement;

		for(Value bv : cv.values) {
			table.addColumnName(bv.getCleanedLabel());
		}
	
		// translate every element in group into an AddressTuple and fill rows
		for(Variable v : q.variables) {
			AddressTuple rt = new AddressTuple(v.name,"1");
			Cell[] cells = new Cell[cv.values.size()];
			int cn =0;
			for(Value bv : cv.values) {  
				// Base of this column: the count for this break value alone.
				double breakoverall = data.get(new Address(new AddressTuple(cv.variables.get(0).name, bv.key)));
				int c = data.get(new Address(rt,new AddressTuple(cv.variables.get(0).name, bv.key)));
				// Example: 12 of a column base of 40 gives 30.0, so the percentages run down each
				// column.
				cells[cn] = new TabularReportData.Cell(c, ((double) c)/breakoverall*100);
				cn++;
			}
			table.addRow(v.getCleanedLabel(),
		  cells);
		}

		// add total row
		int cn =0;
		Cell[] cells = new Cell[cv.values.size()];
		for(Value bv : cv.values) {
			double breakoverall = data.get(new Address(new AddressTuple(cv.variables.get(0).name, bv.key)));
			// Sum of this column's row counts, divided by the same column base.
			double sum = sum(new AddressTuple(cv.variables.get(0).name, bv.key));
			cells[cn] = new TabularReportData.Cell((int)sum,(sum/breakoverall*100));
			cn++;
		}		
		
		table.addTotalRow(Messages.get().ReportPage_Total, cells);
		
		return table;
	}

	/*
	 * Returns counts over the variables of a multi dichotomous break question.
	 */
	TabularReportData tableXmd() {
		TabularReportData table = new TabularReportData(options);
		
		Question md = breakElement;
	
		for(Variable bv : md.variables) {
			table.addColumnName(bv.getCleanedLabel());
		}

		// translate every element in group into an AddressTuple and fill rows
		for(Variable v : q.variables) {
			AddressTuple rt = new AddressTuple(v.name,"1");
			int cn = 0;
			Cell[] cells = new Cell[md.variables.size()]; 
			for(Variable bv : md.variables) {  
				// Each break variable queried with "1" forms one column and gives that column's
				// base.
				double breakoverall = data.get(new Address(new AddressTuple(bv.name,"1")));
				int c = data.get(new Address(rt,new AddressTuple(bv.name,"1")));
				// c is an int, but breakoverall is a double, so the division is done in floating
				// point.
				cells[cn] = new TabularReportData.Cell(c,(c/breakoverall*100));
				cn++;
			}
			table.addRow(v.getCleanedLabel(),
					cells);
		}
		
		int cn=0;
		Cell[] cells = new Cell[md.variables.size()]; 
		for(Variable bv : md.variables) {  
			double breakoverall = data.get(new Address(new AddressTuple(bv.name,"1")));
			double sum = sum(new AddressTuple(bv.name, "1"));
			cells[cn]= new TabularReportData.Cell((int)sum, sum/breakoverall*100);
			cn++;
		}		

		table.addTotalRow(Messages.get().ReportPage_Total, cells);		
		return table;
	}	

	
	/*
	 * Returns number of missings and responses for this report item (table or groups)
	 */
	MissingData missingData() {
		MissingData md = new MissingData();

		// translate every element in group into an AddressTuple
		AddressTuple[] varTuples = new AddressTuple[q.variables.size()];
		int i = 0;
		for(Variable v : q.variables) {
			varTuples[i++] = new AddressTuple(v.name, "*");
		}
		// Count for the address built from every variable with "*".
		md.responses = data.get(new Address(varTuples));
		
		// Example: data.get() = 150 and responses = 120 give missing = 30.
		md.missing = data.get() - md.responses;
		
		md.type = "MC";		
		return md;
	}
	

	/*
	 * Sum queries for multi dichotomous sets
	 */
	double sum() {
		double sum = 0;
		for(Variable v : q.variables) {
			// The same per-variable counts as the rows of table(), so the total row matches their
			// sum.
			int c = data.get(v.name,"1");
			sum += c;
		}
		return sum;
	}
	double sum(AddressTuple breakdata) {
		double sum = 0;
		for(Variable v : q.variables) {
			AddressTuple rt = new AddressTuple(v.name,"1");
			// Each count is limited to the given break tuple; tableXcv and tableXmd use the result
			// for one column's total.
			int c = data.get(new Address(rt, breakdata));
			sum += c;
		}
		return sum;
	}
	


}
