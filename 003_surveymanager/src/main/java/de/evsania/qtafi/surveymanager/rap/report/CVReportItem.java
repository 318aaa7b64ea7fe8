package de.evsania.qtafi.surveymanager.rap.report;

import de.evsania.qtafi.surveymanager.lang.Messages;
import de.evsania.qtafi.surveymanager.rap.export.ChartData;
import de.evsania.qtafi.surveymanager.rap.export.Report;
import de.evsania.qtafi.surveymanager.rap.export.TabularReportData;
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

public class CVReportItem extends ReportItem {
	private static final long serialVersionUID = 1L;
	/**
	 * Counts are read from here by variable/value or by Address; it starts empty in the
	 * constructor.
	 */
	ReportData data;
	Text titleInput;
	Button chartbutton;
	Button totalbutton;
	Button countbutton;
	Button percentbutton;
	boolean removeBreak = false;
	
	public CVReportItem(Composite parent, int style, Question q) {
		super(parent, style, q);
		
		this.data = new ReportData();
	}
	
	public void createDialog(Composite parent) {
		// A removal pressed in an earlier dialog that was cancelled does not carry over.
		removeBreak = false;
		Label titlelabel = new Label(parent, SWT.NONE);
		titlelabel.setText(Messages.get().ReportPage_Title);
		titlelabel.setLayoutData(new GridData(200, 22));
		titleInput = new Text(parent, SWT.BORDER);
		titleInput.setEditable(false);
		titleInput.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The field is not editable, so onOk writes back the same title it shows.
		titleInput.setText(title);
		
		Label chartlabel = new Label(parent, SWT.NONE);
		chartlabel.setText(Messages.get().ReportPage_Layout);
		chartlabel.setLayoutData(new GridData(200, 22));
		chartbutton = new Button(parent, SWT.CHECK);
		chartbutton.setText(Messages.get().ReportPage_Chart);
		chartbutton.setSelection(type==TYPE_CHART);
		
		Label totallabel = new Label(parent, SWT.NONE);
		totallabel.setText(Messages.get().ReportPage_Totals);
		totallabel.setLayoutData(new GridData(200, 22));
		totalbutton = new Button(parent, SWT.CHECK);
		totalbutton.setText(Messages.get().ReportPage_ShowTotals);
		totalbutton.setSelection((options&Report.OPTION_TOTALS)==Report.OPTION_TOTALS);
		
		
		Label showlabel = new Label(parent, SWT.NONE);
		showlabel.setText(Messages.get().ReportPage_Show);
		GridData gd = new GridData();
		// The label spans two rows so that both radio buttons sit beside it.
		gd.verticalSpan = 2;
		showlabel.setLayoutData(gd);
		percentbutton = new Button(parent, SWT.RADIO);
		percentbutton.setText(Messages.get().ReportPage_Percent);
		percentbutton.setSelection((options&Report.OPTION_PERCENT)==Report.OPTION_PERCENT);
		
		countbutton = new Button(parent, SWT.RADIO);
		countbutton.setText(Messages.get().ReportPage_Count);
		countbutton.setSelection((options&Report.OPTION_COUNT)==Report.OPTION_COUNT);
		
		Label brelabel = new Label(parent, SWT.NONE);
		brelabel.setText(Messages.get().ReportPage_Break);
		brelabel.setLayoutData(new GridData(200, 22));
		final Text breaklist = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
		breaklist.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if (hasBreak())
			breaklist.setText(breakElement.toString());
		else
			breaklist.setText("--");
		
		Label empty = new Label(parent, SWT.NONE);
		empty.setText("");
		final Button trash = new Button(parent, SWT.PUSH);
		trash.setText(Messages.get().ReportPage_RemoveBreak);

		// the break is only dropped in onOk()
		trash.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				removeBreak = true;
				breaklist.setText("--");
			}
		});
		
	}
	
	public void onOk() {
		type = (chartbutton.getSelection()) ? TYPE_CHART : TYPE_FREQUENCY;
		title = titleInput.getText();
		// Options are rebuilt from the widgets rather than merged, so any flag not represented
		// here is cleared.
		options = 0;
		if (countbutton.getSelection()) {
			options = options | Report.OPTION_COUNT;
		}
		if (percentbutton.getSelection()) {
			options = options | Report.OPTION_PERCENT;
		}
		if (totalbutton.getSelection()) {
			options = options | Report.OPTION_TOTALS;
		}
		if (removeBreak) {
			breakElement = null;
			removeBreak = false;
		}
		// The base onOk runs last, after every field here has been updated.
		super.onOk();
	}

	@Override
	public void toDocument(Report doc) {
		if (type == TYPE_CHART) {
			if (hasBreak()) {
				String bs = breakElement.text;
				doc.appendHead(this, Messages.get().ReportPage_BreakBy + " " + bs, typeLabel(options));
				// A break type other than "CV" or "MD" gets the heading but no chart.
				if (breakElement.type.equals("CV"))
					doc.appendChart(new ChartData(tableXcv()), options);
				else if (breakElement.type.equals("MD"))
					doc.appendChart(new ChartData(tableXmd()), options);
			} else {
				doc.appendHead(this, typeLabel(options));
				doc.appendChart(new ChartData(table()), options);
			}
		} else {
			if (hasBreak()) {
				String bs = breakElement.text;
				doc.appendHead(this, Messages.get().ReportPage_BreakBy + " " + bs, typeLabel(options));
				// Each selected display flag appends its own table, built the same way and given
				// the full options, so with both flags set two tables are appended.
				if ((options&Report.OPTION_PERCENT)==Report.OPTION_PERCENT) {
					if (breakElement.type.equals("CV"))
						doc.appendTable(tableXcv(), options);
					else if (breakElement.type.equals("MD"))
						doc.appendTable(tableXmd(), options);
				}
				if ((options&Report.OPTION_COUNT)==Report.OPTION_COUNT) {
					if (breakElement.type.equals("CV"))
						doc.appendTable(tableXcv(), options);
					else if (breakElement.type.equals("MD"))
						doc.appendTable(tableXmd(), options);
				}
			} else {
				doc.appendHead(this, typeLabel(options));
				doc.appendTable(table(), options);
			}
		}
		// Missing-data info is appended in every branch.
		doc.appendMissingInfo(missingData(), options);
	}
	
	TabularReportData table() {
		TabularReportData table = new TabularReportData(options);
		
		// Row and total percentages divide by this overall count; for example, 10 of 50 gives
		// 20.0. Because the division is done in double, an overall count of zero yields NaN or
		// Infinity rather than an exception.
		int overall = data.get(q.variables.get(0).name ,"*");
		for (Value v: q.values) {
			int c = data.get(q.variables.get(0).name, v.key);
			table.addRow(v.getCleanedLabel(), new TabularReportData.Cell(c, (double) c/overall*100.0));
		}		
		// The total row sums the listed values' counts and divides by the same overall count.
		double sum = sum();	
		table.addTotalRow(Messages.get().ReportPage_Total, new TabularReportData.Cell((int) sum,sum/overall*100.0));
		
		return table;	
	}
	
	TabularReportData tableXcv() {
		TabularReportData table = new TabularReportData(options);
		
		// Columns follow the break question's value order, and each row must fill its cells in
		// that same order, which cn tracks.
		Question cv = breakElement;
		for (Value bv: cv.values) {
			table.addColumnName(bv.getCleanedLabel());
		}
		
		for (Value v: q.values) {
			AddressTuple rt = new AddressTuple(q.variables.get(0).name, v.key);
			TabularReportData.Cell[] cells = new TabularReportData.Cell[cv.values.size()];
			int cn = 0;
			for (Value bv: cv.values) {
				// Percentages are per column: the count for this row and break value over the
				// break value's own count, so 10 of 40 gives 25.0.
				double breakoverall = data.get(new Address(new  AddressTuple(cv.variables.get(0).name, bv.key)));
				// Address sorts its tuples, so the key is the same whichever order rt and the
				// break tuple are passed in.
				int c = data.get(new Address(rt, new AddressTuple(cv.variables.get(0).name, bv.key)));
				cells[cn] = new TabularReportData.Cell(c, (double) c/breakoverall*100.0);
				cn++;
			}
			table.addRow(v.getCleanedLabel(), cells);
		}
		
		int cn = 0;
		TabularReportData.Cell[] cells = new TabularReportData.Cell[cv.values.size()];
		for (Value bv: cv.values) {
			// Each column's total sums the row counts for that break value and divides by the same
			// column count.
			double sum = sum(new AddressTuple(cv.variables.get(0).name, bv.key));
			double breakoverall = data.get(new Address(new  AddressTuple(cv.variables.get(0).name, bv.key)));
			cells[cn] = new TabularReportData.Cell((int) sum,sum/breakoverall*100.0);
			cn++;
		}
		table.addTotalRow(Messages.get().ReportPage_Total, cells);
		
		return table;	
	}
	
TabularReportData tableXmd() {
	TabularReportData table = new TabularReportData(options);
		
		// Each variable of the break question becomes a column, counted only where that variable
		// has the value "1".
		Question md = breakElement;
		for (Variable bv: md.variables) {
			table.addColumnName(bv.getCleanedLabel());
		}
		
		for (Value v: q.values) {
			AddressTuple rt = new AddressTuple(q.variables.get(0).name, v.key);
			int cn = 0;
			TabularReportData.Cell[] cells = new TabularReportData.Cell[md.variables.size()];
			for (Variable bv: md.variables) {
				// The divisor is the count stored for this variable at "1", so percentages are per
				// column, as in tableXcv.
				double breakoverall = data.get(new Address(new AddressTuple(bv.name, "1")));
				int c = data.get(new Address(rt, new AddressTuple(bv.name, "1")));
				cells[cn] = new TabularReportData.Cell(c, (double) c/breakoverall*100.0);
				cn++;
			}
			table.addRow(v.getCleanedLabel(), cells);

		}
		
		int cn = 0;
		TabularReportData.Cell[] cells = new TabularReportData.Cell[md.variables.size()];
		for (Variable bv: md.variables) {
			double sum = sum(new AddressTuple(bv.name, "1"));
			double breakoverall = data.get(new Address(new AddressTuple(bv.name, "1")));
			cells[cn] = new TabularReportData.Cell((int) sum,sum/breakoverall*100.0);
			cn++;
		}
		table.addTotalRow(Messages.get().ReportPage_Total, cells);
		
		return table;	
	}
	
	MissingData missingData() {
		MissingData md = new MissingData();
		// Responses are the count at the first variable's wildcard key, and missing is data.get()
		// minus that; for example, 100 and 80 give 20 missing.
		md.responses = data.get(new Address(new AddressTuple(q.variables.get(0).name, "*")));
		md.missing = data.get()-md.responses;
		md.type = "SC";
		return md;
	}
	
	/**
	 * Sums the counts of the question's listed values on its first variable, returned as double so
	 * that callers divide without integer truncation.
	 */
	double sum() {
		double sum = 0;
		for (Value v: q.values) {
			int c = data.get(q.variables.get(0).name, v.key);
			sum = sum + c;
		}
		return sum;
	}
	
	/**
	 * Computes the same sum restricted to one break tuple, giving the count for a break column's
	 * total.
	 */
	double sum(AddressTuple breakdata) {
		double sum = 0;
		for (Value v: q.values) {
			AddressTuple rt = new AddressTuple(q.variables.get(0).name, v.key);
			int c = data.get(new Address(rt, breakdata));
			sum = sum + c;
		}
		return sum;
	}
	
}
