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

public class ORReportItem extends ReportItem {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Dialog widgets are replaced each time createDialog runs, so onOk reads the ones from the
	 * latest dialog.
	 */
	Button chartbutton;
	Button countbutton;
	Button percentbutton;
	Button meanbutton;
	Text titleInput;
	/**
	 * Set by the remove-break button and consumed in onOk; breakElement itself is only cleared
	 * there.
	 */
	boolean removeBreak = false;
	/**
	 * Count store for this item; every table builder and missingData reads from it.
	 */
	ReportData data = new ReportData();
	
	public ORReportItem(Composite parent, int style, Question q) {
		super(parent, style, q);
		// A new item starts out showing means until the dialog changes options.
		options = Report.OPTION_MEAN;
	}
	
	@Override
	public void createDialog(Composite parent) {
		// A removal pressed in an earlier dialog that was cancelled does not carry over.
		removeBreak = false;
		Label titlelabel = new Label(parent, SWT.NONE);
		titlelabel.setText(Messages.get().ReportPage_Title);
		titlelabel.setLayoutData(new GridData(200,22));
		titleInput = new Text(parent, SWT.BORDER);
		titleInput.setLayoutData(new GridData(768));
		titleInput.setText(title);
		
		Label chartlabel = new Label(parent, SWT.NONE);
		chartlabel.setText(Messages.get().ReportPage_Layout);
		chartlabel.setLayoutData(new GridData(200, 22));
		chartbutton = new Button(parent, SWT.CHECK);
		chartbutton.setText(Messages.get().ReportPage_Chart);
		// The check box stands for chart output; unchecked means a frequency table on save.
		chartbutton.setSelection(type == TYPE_CHART);  
		
		Label showlabel = new Label(parent, SWT.NONE);
		showlabel.setText("Show");
		GridData gd = new GridData();
		// The label spans three rows so it sits beside all three radio buttons.
		gd.verticalSpan = 3;
		showlabel.setLayoutData(gd);
		meanbutton = new Button(parent, SWT.RADIO);
		meanbutton.setText(Messages.get().ReportPage_Mean);
		// Radio buttons in one parent exclude each other, so normally one flag is shown selected;
		// if options holds none of the three, none is selected.
		meanbutton.setSelection((options & Report.OPTION_MEAN) == Report.OPTION_MEAN);
		percentbutton = new Button(parent, SWT.RADIO);
		percentbutton.setText(Messages.get().ReportPage_Percent);
		percentbutton.setSelection((options & Report.OPTION_PERCENT)  == Report.OPTION_PERCENT);
		countbutton = new Button(parent, SWT.RADIO);
		countbutton.setText(Messages.get().ReportPage_Count);
		countbutton.setSelection((options & Report.OPTION_COUNT) == Report.OPTION_COUNT);
		
		Label brelabel = new Label(parent, SWT.NONE);
		brelabel.setText(Messages.get().ReportPage_Break);
		brelabel.setLayoutData(new GridData(200, 22));
		final Text breaklist = new Text(parent, SWT.READ_ONLY | SWT.BORDER);
		breaklist.setLayoutData(new GridData(768));
		// The field is read-only; the only way to change the break here is the removal button
		// below.
		if (hasBreak()) breaklist.setText(breakElement.toString());
		else breaklist.setText("--");
		// Empty label filling the left grid column so the button lines up under the break field.
		Label empty = new Label(parent, SWT.NONE);
		empty.setText("");
		Button trash = new Button(parent, SWT.PUSH);
		trash.setText(Messages.get().ReportPage_RemoveBreak);
		trash.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				breaklist.setText("--");
				removeBreak = true;
			}
		});
	}
	
	@Override
	public void onOk() {
		type = chartbutton.getSelection() ? TYPE_CHART : TYPE_FREQUENCY;
		title = titleInput.getText();
		options = 0;
		if (countbutton.getSelection()) options |= Report.OPTION_COUNT;
		else if (percentbutton.getSelection()) options |= Report.OPTION_PERCENT;
		else if (meanbutton.getSelection()) options |= Report.OPTION_MEAN;
		if (removeBreak) {
			breakElement = null;
			removeBreak = false;
		}
		// Called last so the superclass sees the updated type, title, options and break.
		super.onOk();
	}

	@Override
	public void toDocument(Report doc) {
		// The chart and table branches build the same tables; charts only wrap them in ChartData
		// and put the means on a fixed scale.
		if (type == TYPE_CHART) {
			if (hasBreak()) {
				String bs = breakElement.text;
				doc.appendHead(this, Messages.get().ReportPage_BreakBy + " " + bs, typeLabel(options));
				if ((options & Report.OPTION_PERCENT) == Report.OPTION_PERCENT) {
					// A break type other than "CV" or "MD" adds no section here, only the heading.
					if (breakElement.type.equals("CV")) for (Variable v : q.variables) {
						doc.appendSubHead(v.getCleanedLabel());
						doc.appendChart(new ChartData(tableXcv(v)), options);
					} else if (breakElement.type.equals("MD")) for (Variable v : q.variables) {
						doc.appendSubHead(v.getCleanedLabel());
						doc.appendChart(new ChartData(tableXmd(v)), options);
					}
				}
				if ((options & Report.OPTION_COUNT) == Report.OPTION_COUNT) {
					if (breakElement.type.equals("CV")) for (Variable v : q.variables) {
						doc.appendSubHead(v.getCleanedLabel());
						doc.appendChart(new ChartData(tableXcv(v)), options);
					} else if (breakElement.type.equals("MD")) for (Variable v : q.variables) {
						doc.appendSubHead(v.getCleanedLabel());
						doc.appendChart(new ChartData(tableXmd(v)), options);
					}
				}
				if ((options & Report.OPTION_MEAN) == Report.OPTION_MEAN) {
					if (breakElement.type.equals("CV")) {
						ChartData cd = new ChartData(tableMeanXcv());
						// The mean axis runs from the smallest to the largest non-negative integer
						// key of the question's values.
						cd.setScale(minValue(), maxValue());
						doc.appendChart(cd, options);
					} else if (breakElement.type.equals("MD")) {
						ChartData cd = new ChartData(tableMeanXmd());
						cd.setScale(minValue(), maxValue());
						doc.appendChart(cd, options);
					}
				}
			} else {
				doc.appendHead(this);
				if ((options & Report.OPTION_PERCENT) == Report.OPTION_PERCENT) for (Variable v : q.variables) {
					doc.appendSubHead(v.getCleanedLabel());
					doc.appendChart(new ChartData(table(v)), options);
				}
				if ((options & Report.OPTION_COUNT) == Report.OPTION_COUNT) for (Variable v : q.variables) {				
					doc.appendSubHead(v.getCleanedLabel());
					doc.appendChart(new ChartData(table(v)), options);
				}
				if ((options & Report.OPTION_MEAN) == Report.OPTION_MEAN) {
					ChartData cd = new ChartData(tableMean());
					cd.setScale(minValue(), maxValue());
					doc.appendChart(cd, options);
				}
			}
		} else {
			if (hasBreak()) {
				String bs = breakElement.text;
				doc.appendHead(this, Messages.get().ReportPage_BreakBy + " " + bs, typeLabel(options));
				if ((options & Report.OPTION_PERCENT) == Report.OPTION_PERCENT) {
					if (breakElement.type.equals("CV")) for (Variable v : q.variables) {
						doc.appendSubHead(v.getCleanedLabel());
						doc.appendTable(tableXcv(v), options);
					} else if (breakElement.type.equals("MD")) for (Variable v : q.variables) {
						doc.appendSubHead(v.getCleanedLabel());
						doc.appendTable(tableXmd(v), options);
					}
				}
				if ((options & Report.OPTION_COUNT) == Report.OPTION_COUNT) {
					if (breakElement.type.equals("CV")) for (Variable v : q.variables) {
						doc.appendSubHead((v.getCleanedLabel()));
						doc.appendTable(tableXcv(v), options);
					} else if (breakElement.type.equals("MD")) for (Variable v : q.variables) {
						doc.appendSubHead((v.getCleanedLabel()));
						doc.appendTable(tableXmd(v), options);
					}
				}
				if ((options & Report.OPTION_MEAN) == Report.OPTION_MEAN) {
					if (breakElement.type.equals("CV")) doc.appendTable(tableMeanXcv(), options);
					else if (breakElement.type.equals("MD")) doc.appendTable(tableMeanXmd(), options);				
				}
			} else {
				doc.appendHead(this, typeLabel(options));
				if ((options & Report.OPTION_PERCENT) == Report.OPTION_PERCENT) for (Variable v : q.variables) {
					doc.appendSubHead(v.getCleanedLabel());
					doc.appendTable(table(v), options);
				}
				if ((options & Report.OPTION_COUNT) == Report.OPTION_COUNT) for (Variable v : q.variables) {
					doc.appendSubHead(v.getCleanedLabel());
					doc.appendTable(table(v), options);
				}
				if ((options & Report.OPTION_MEAN) == Report.OPTION_MEAN) doc.appendTable(tableMean(), options);
			}
		}
		doc.appendMissingInfo(missingData(), options);
	}

	
	TabularReportData tableMean() {
		TabularReportData table = new TabularReportData(options);
		data.get();
		for (Variable v : q.variables) {
			int c = data.get(v.name,"*");
			table.addRow(v.getCleanedLabel(), new TabularReportData.Cell(c, avg(v.name)));
		}
		return table;
	}
	

	/**
	 * Percentages are taken against the variable's "*" total, e.g. 10 of 40 gives 25.0; a zero
	 * total gives NaN or infinity from double division.
	 */
	TabularReportData table(Variable var) {
		TabularReportData table = new TabularReportData(options);
		int overall = data.get(var.name, "*"); 
		for (Value v : q.values) {
			int c = data.get(var.name, v.key);
			table.addRow(v.key + " " + v.getCleanedLabel(), new TabularReportData.Cell(c, ((double)c) / overall * 100));
		}
		return table;
	}
	
	/**
	 * One row per variable and one column per value of the break question, using only the break
	 * question's first variable; each cell holds the answered count in that group and its mean.
	 */
	TabularReportData tableMeanXcv(){
		TabularReportData table = new TabularReportData(options);
		Question cv = breakElement;
		for (Value bv : cv.values) 
			table.addColumnName(bv.getCleanedLabel());
		for (Variable v : q.variables) {
			TabularReportData.Cell[] cells = new TabularReportData.Cell[cv.values.size()];
			int cn = 0;
			for (Value bv : cv.values) {
				cells[cn] = new TabularReportData.Cell(
						data.get(new Address(new AddressTuple(v.name, "*"), new AddressTuple(cv.variables.get(0).name, bv.key))),
						avg(v.name, cv.variables.get(0).name, bv.key));
				cn++;
			}
			table.addRow(v.getCleanedLabel(), cells);
		}
		return table;
	}
	
	/**
	 * Rows are this question's values and columns the break values of the first break variable;
	 * each percentage is relative to the column total, e.g. 6 of 24 gives 25.0, and an empty
	 * column gives NaN.
	 */
	TabularReportData tableXcv(Variable var) {
		TabularReportData table = new TabularReportData(options);
		data.get(var.name, "*");
		Question cv = breakElement;
		for (Value bv : cv.values)
			table.addColumnName(bv.getCleanedLabel());
		for (Value v : q.values) {
			TabularReportData.Cell[] cells = new TabularReportData.Cell[cv.values.size()];
			int cn = 0;
			for (Value bv : cv.values) {
				int c = data.get(new Address(
						new AddressTuple(var.name, v.key), 
						new AddressTuple(cv.variables.get(0).name, bv.key)));
				double breakoverall = data.get(new Address(
						new AddressTuple(var.name, "*"), 
						new AddressTuple(cv.variables.get(0).name, bv.key)));
				if (breakoverall == 0) cells[cn] = new TabularReportData.Cell(c, Double.NaN);
				else cells[cn] = new TabularReportData.Cell(c, ((double)c) / breakoverall * 100);
				cn++;
			}
			table.addRow(v.key + " " + v.getCleanedLabel(), cells);
		}
		return table;
	}
	
	/**
	 * Columns are the break question's variables, each cell restricted to respondents whose break
	 * variable has the key "1".
	 */
	TabularReportData tableMeanXmd() {
		TabularReportData table = new TabularReportData(options);
		Question md = breakElement;
		for (Variable bv : md.variables)
			table.addColumnName(bv.getCleanedLabel());
		for (Variable v : q.variables) {
			int cn = 0;
			TabularReportData.Cell[] cells = new TabularReportData.Cell[md.variables.size()];
			for (Variable bv : md.variables) {
				cells[cn] = new TabularReportData.Cell(
						data.get(new Address(
								new AddressTuple(v.name, "*"), 
								new AddressTuple(bv.name, "1"))), avg(
								v.name, bv.name, "1"));
				cn++;
			}
			table.addRow(v.getCleanedLabel(), cells);
		}
		return table;
	}

	/**
	 * Same layout as tableXcv, but each column is a break variable with key "1" rather than a
	 * value of one break variable.
	 */
	TabularReportData tableXmd(Variable var) {
		TabularReportData table = new TabularReportData(options);
		Question md = breakElement;
		for (Variable bv : md.variables)
			table.addColumnName(bv.getCleanedLabel());
		for (Value v : q.values) {
			int cn = 0;
			TabularReportData.Cell[] cells = new TabularReportData.Cell[md.variables.size()];
			for (Variable bv : md.variables) {
				int c = data.get(new Address(
						new AddressTuple(var.name, v.key), 
						new AddressTuple(bv.name, "1")));
				double breakoverall = data.get(new Address(
						new AddressTuple(var.name, "*"), 
						new AddressTuple(bv.name, "1")));
				if (breakoverall == 0) cells[cn] = new TabularReportData.Cell(c, Double.NaN);
				else cells[cn] = new TabularReportData.Cell(c, ((double)c) / breakoverall * 100);
				cn++;
			}
			table.addRow(v.key + " " + v.getCleanedLabel(), cells);
		}
		return table;
	}
	
	/**
	 * The Address made of every variable with "*" gives the responses; missing is the total from
	 * data.get() minus that.
	 */
	MissingData missingData() {
		MissingData or = new MissingData();
		AddressTuple[] varTuples = new AddressTuple[q.variables.size()];
		int i = 0;
		for (Variable v : q.variables) {
			varTuples[i++] = new AddressTuple(v.name, "*");
		}
		or.responses = data.get(new Address(varTuples));
		or.missing = data.get() - or.responses;
		or.type = "OR";
		return or;
	}
	
	/**
	 * Weighted mean of the numeric keys, e.g. keys 1, 2, 3 with counts 2, 0, 2 give (2 + 6) / 4 =
	 * 2.0; NaN when no counted answer has a usable key.
	 */
	Double avg(String var) {
		int count = 0;
		double sum = 0;
		for (Value v : q.values) {
			// Keys that are negative or not numbers are left out of the mean.
			try {if (Double.parseDouble(v.key) < 0) continue;} catch (NumberFormatException e) {continue;}
			int c = data.get(var, v.key);
			double vk = Double.parseDouble(v.key);
			sum += vk * c;
			count += c;
		}
		if (count == 0) return Double.NaN;
		return sum / count;
	}
	
	/**
	 * Same mean as avg(String), but each count is restricted to breakvar having breakkey.
	 */
	Double avg(String var, String breakvar, String breakkey) {
		AddressTuple t1 = new AddressTuple(breakvar, breakkey);
		int count = 0;
		double sum = 0;
		for (Value v : q.values) {
			try {if (Double.parseDouble(v.key) < 0) continue;} catch (NumberFormatException e) {continue;}
			// The break tuple comes first and the variable tuple second here, the reverse of the
			// order used in the table builders.
			int c = data.get(new Address(t1, new AddressTuple(var, v.key)));
			double vk = Double.parseDouble(v.key);
			sum += vk * c;
			count += c;

		}
		if (count == 0) return Double.NaN;
		return sum / count;
	}
	
	/**
	 * Only keys that parse as non-negative integers count; if none do, Integer.MIN_VALUE is
	 * returned as the chart scale maximum.
	 */
	int maxValue() {
		int max = Integer.MIN_VALUE;
		int k;
		for (Value v : q.values) try {
			k = Integer.parseInt(v.key);
			if (k < 0) continue;
			if (k > max) max = k;
		} catch (NumberFormatException e) {}
		return max;
	}
	
	/**
	 * Mirror of maxValue; with no usable key the result is Integer.MAX_VALUE.
	 */
	int minValue() {
		int min = Integer.MAX_VALUE;
		int k;
		for (Value v : q.values) try {
			k = Integer.parseInt(v.key);
			if (k < 0) continue;
			if (k < min) min = k;
		} catch (NumberFormatException e) {}	
		return min;
	}
	
}
