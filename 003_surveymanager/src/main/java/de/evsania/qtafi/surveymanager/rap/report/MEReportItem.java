package de.evsania.qtafi.surveymanager.rap.report;

import de.evsania.qtafi.surveymanager.lang.Messages;
import de.evsania.qtafi.surveymanager.model.Project;
import de.evsania.qtafi.surveymanager.rap.export.Report;
import de.evsania.qtafi.surveymanager.rap.export.TabularReportData;
import de.evsania.qtafi.surveymanager.rap.export.TabularReportData.Cell;
import de.branolix.qtafi4.model.Question;
import de.branolix.qtafi4.model.Value;
import de.branolix.qtafi4.model.Variable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.dbcp2.BasicDataSource;
import org.eclipse.rap.rwt.RWT;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class MEReportItem extends ReportItem {

	private static final long serialVersionUID = 1L;

	Text titleInput;
	boolean removeBreak = false;
	ReportData data = new ReportData();

	
	public MEReportItem(Composite parent, int style, Question q) {
		super(parent, style, q);
		// Set in the constructor so the item already has the mean option before any dialog is
		// confirmed.
		options = Report.OPTION_MEAN;
	}

	@Override
	public void createDialog(Composite par) {
		// A removal pressed in an earlier dialog that was cancelled does not carry over.
		removeBreak = false;

		Label l1 = new Label(par, SWT.NONE);
		l1.setText(Messages.get().ReportPage_Title);
		l1.setLayoutData(new GridData(200,22));
		titleInput = new Text(par, SWT.BORDER);
		titleInput.setEditable(false);
		titleInput.setLayoutData( new GridData(GridData.FILL_HORIZONTAL));
		titleInput.setText(title);

		Label l2 = new Label(par, SWT.NONE);
		l2.setText(Messages.get().ReportPage_Break);
		l2.setLayoutData(new GridData(200,22));
		final Text breaklist = new Text(par, SWT.BORDER|SWT.READ_ONLY);
		breaklist.setLayoutData( new GridData(GridData.FILL_HORIZONTAL));
		if(hasBreak()) {
			breaklist.setText(breakElement.toString());
		} else {
			breaklist.setText("--");
		}
		Label l3 = new Label(par, SWT.NONE);
		l3.setText("");
		Button trash = new Button(par, SWT.PUSH);
		trash.setText(Messages.get().ReportPage_RemoveBreak);
		trash.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Removal waits for onOk, as in the other dialog fields.
				removeBreak = true;
				breaklist.setText("--");
			}
		});

	}

	@Override
	public void onOk() {
		type = TYPE_FREQUENCY;
		title = titleInput.getText();
		options = Report.OPTION_MEAN;
		
		if(removeBreak) {
			breakElement = null;
			removeBreak= false;
		}
		
		super.onOk();
		
	}

	@Override
	public void toDocument(Report doc) {

			// The heads and tables follow the same "CV"/"MD" choice as the chart code; any other
			// break type writes only the head.
			if(!hasBreak()) {
				doc.appendHead(this, typeLabel(options));
				for(Variable v : q.variables) {
					// A variable with an empty cleaned label gets its table but no subhead.
					if(!v.getCleanedLabel().isEmpty())
						doc.appendSubHead(v.getCleanedLabel());
					doc.appendTable(tableMean(v), options);
				}
				
			} else {
				String bs = breakElement.text;
				doc.appendHead(this, Messages.get().ReportPage_BreakBy + " " + bs , typeLabel(options));
				if(breakElement.type.equals("CV")) {
					for(Variable v : q.variables) {
						if(!v.getCleanedLabel().isEmpty())
							doc.appendSubHead(v.getCleanedLabel());
						doc.appendTable(tableMeanXcv(v), options);
					}				
				} else  if(breakElement.type.equals("MD")) {
					for(Variable v : q.variables) {
						if(!v.getCleanedLabel().isEmpty())
							doc.appendSubHead(v.getCleanedLabel());
						doc.appendTable(tableMeanXmd(v), options);
					}				
				}
			}
				
		doc.appendMissingInfo(missingData(), options);
		
	}
	
	// ### Helper methods ### //

	TabularReportData tableMean(final Variable v) {
		TabularReportData table = new TabularReportData(options);
		// Expects the HTTP session to hold a Project under "project" and the application context a
		// BasicDataSource under "datasource"; the project's name is used as the table name.
		final Project project = (Project) RWT.getUISession().getHttpSession().getAttribute("project");
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext().getAttribute("datasource"); 
        Connection con = null;
        try {
        	con = ds.getConnection();
        	// identifiers cannot be bound as parameters, so backticks inside them are doubled
        	String column = v.name.replace("`", "``");
        	String tableName = project.name.replace("`", "``");
        	StringBuffer buf = new StringBuffer();
        	buf.append("SELECT count(*) as count, avg(`" + column+"`) as `" + column + "` \n");
        	buf.append("FROM `" + tableName + "` \n");
        	// Rows where the column is NULL, an empty string or '-9' are left out. Example: values
        	// 2, 4, '-9' and "" give count 2 and avg 3.0.
        	buf.append("WHERE NOT `" + column+"` IS NULL AND CHAR_LENGTH(`" + column + "`) > 0 AND `" + column + "`!= '-9'" + "\n");
        	System.out.println(buf.toString());
        	PreparedStatement pst = con.prepareStatement(buf.toString());
        	ResultSet res = pst.executeQuery();      	
        	// An aggregate query without GROUP BY yields one row, so the table normally gets a
        	// single mean row.
        	while(res.next()) {
        		table.addRow(Messages.get().ReportPage_Mean, new Cell(res.getInt("count"),res.getDouble(v.name)));
        	}
        	res.close();
        	pst.close();
        } catch (SQLException ex) {
          ex.printStackTrace();
          
        } finally {
        	// The connection goes back to the pool in every case, even after an error.
        	if (con != null) {
        		try {
					con.close(); 
				} catch (SQLException e) {
					e.printStackTrace();
				}
        	}
        }
        return table;
	}

	/*
	 * Returns means over the values of a single choice break question.
	 */
	TabularReportData tableMeanXcv(Variable v) {
		
		TabularReportData table = new TabularReportData(options);
		
		Question cv = breakElement; 

		for(Value bv : cv.values) {
			table.addColumnName(bv.getCleanedLabel());
		}		
		
		Cell[] cells = new Cell[cv.values.size()]; 
		int cn =0;
		for(Value bv : cv.values) {
		
			// Mean of v restricted to respondents with this break value; the lookup uses only the
			// first break variable, so the break needs at least one.
			double av = data.avg(v.name,new Address(new AddressTuple(cv.variables.get(0).name, bv.key)));
			// The count slot is 0 here; only the mean is filled.
			cells[cn] = new TabularReportData.Cell(0, av);
			cn++;
		}
		
		table.addRow(Messages.get().ReportPage_Mean,cells);
		return table;
	}

	TabularReportData tableMeanXmd(Variable v) {
		
		TabularReportData table = new TabularReportData(options);
		
		Question md = breakElement;
	
		for(Variable bv : md.variables) {
			table.addColumnName(bv.getCleanedLabel());
		}

		Cell[] cells = new Cell[md.variables.size()]; 
		int cn =0;
		for(Variable bv : md.variables) {
			
			// Mean of v over respondents whose break variable is queried with "1", one column per
			// break variable.
			double c = data.avg(v.name, new Address(new AddressTuple(bv.name,"1")));
			cells[cn] = new TabularReportData.Cell(0,c);
			cn++;
		}	
		table.addRow(Messages.get().ReportPage_Mean,cells);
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
		// Same address as in MDReportItem: every variable of the question with "*".
		md.responses = data.get(new Address(varTuples));
		
		md.missing = data.get() - md.responses;
		
		// Marks the missing-data info as belonging to this mean item.
		md.type = "ME";		
		return md;
	}
	
}
