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

public class DATEReportItem extends ReportItem {

	private static final long serialVersionUID = 1L;

	/**
	 * Read-only field, so the title copied back in onOk is the one shown.
	 */
	Text titleInput;
	Button countbutton, percentbutton;
	ReportData data;
	/**
	 * Set only by the remove button and applied only in onOk, so cancelling the dialog keeps the
	 * break.
	 */
	boolean removeBreak = false;
	
	public DATEReportItem(Composite parent, int style, Question q) {
		super(parent, style,q);
		data = new ReportData();
		// A new item reports counts until the dialog picks percent.
		options = Report.OPTION_COUNT;
	}
	
	@Override
	public void createDialog(Composite parent) {
		// A removal pressed in an earlier dialog that was cancelled does not carry over.
		removeBreak = false;
		
		Label titlelabel = new Label(parent, SWT.NONE);
		titlelabel.setText(Messages.get().ReportPage_Title);
		titlelabel.setLayoutData(new GridData(200, 22));
		
		titleInput = new Text(parent, SWT.BORDER);
		titleInput.setEditable(false);
		titleInput.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		titleInput.setText(title);
		
		Label showlabel = new Label(parent, SWT.NONE);
		showlabel.setText(Messages.get().ReportPage_Show);
		GridData gd = new GridData();
		gd.verticalSpan = 2;
		showlabel.setLayoutData(gd);
		
		percentbutton = new Button(parent, SWT.RADIO);
		percentbutton.setText(Messages.get().ReportPage_Percent);
		// Each radio button reflects its own bit of the options bitmask.
		percentbutton.setSelection((options & Report.OPTION_PERCENT) == Report.OPTION_PERCENT);

		countbutton = new Button(parent, SWT.RADIO);
		countbutton.setText(Messages.get().ReportPage_Count);
		countbutton.setSelection((options & Report.OPTION_COUNT) == Report.OPTION_COUNT);
		
		Label brelabel = new Label(parent, SWT.NONE);
		brelabel.setText(Messages.get().ReportPage_Break);
		brelabel.setLayoutData(new GridData(200, 22));

		final Text breaklist = new Text(parent, SWT.READ_ONLY | SWT.BORDER);
		breaklist.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if(hasBreak())
			breaklist.setText(breakElement.toString());
		else
			breaklist.setText("--");
		
		Label empty = new Label(parent, SWT.NONE);
		empty.setText("");
		
		// Pressing this only clears the display and sets a flag; breakElement itself is dropped in
		// onOk.
		Button trash = new Button(parent, SWT.PUSH);
		trash.setText(Messages.get().ReportPage_RemoveBreak);
		trash.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				removeBreak = true;
				breaklist.setText("--");
			}
			
		});
		
		
	}
	
	@Override
	public void onOk() {
		type = TYPE_FREQUENCY;
		title = titleInput.getText();
		// Options are rebuilt from zero so exactly one flag is set; percent is chosen whenever
		// count is not selected.
		options = 0;
		if(countbutton.getSelection())
			options |= Report.OPTION_COUNT;
		else
			options |= Report.OPTION_PERCENT;
		// The flag is reset after use so the next dialog starts without a pending removal.
		if( removeBreak ) {
			breakElement = null;
			removeBreak = false;
		}
		// The parent handler runs after type, title, options and breakElement are updated, so it
		// sees the new values.
		super.onOk();
	}


	@Override
	public void toDocument(Report doc) {
		// If neither flag is set, no heading is written but the tables still are.
		if(!hasBreak()) {
			// no break; use one table per variable
			if((options & Report.OPTION_COUNT) == Report.OPTION_COUNT)
				doc.appendHead(this, "count");
			else if((options & Report.OPTION_PERCENT) == Report.OPTION_PERCENT)
				doc.appendHead(this, "percent");
				
			for(Variable v : q.variables) {
				if(!v.getCleanedLabel().isEmpty())
					doc.appendSubHead(v.getCleanedLabel());
				doc.appendTable(table(v), options);
			}
		} else {
			String bs = breakElement.text;
			if((options & Report.OPTION_COUNT) == Report.OPTION_COUNT)
				doc.appendHead(this, Messages.get().ReportPage_BreakBy + " " + bs, "count");
			else if((options & Report.OPTION_PERCENT) == Report.OPTION_PERCENT)
				doc.appendHead(this, Messages.get().ReportPage_BreakBy + " " + bs, "percent");
			
			// A break type other than "CV" or "MD" still gets its heading but no tables.
			if(breakElement.type.equals("CV")) {
				// break is a CV
				for(Variable v : q.variables) {
					if(!v.getCleanedLabel().isEmpty())
						doc.appendSubHead(v.getCleanedLabel());
					doc.appendTable(tableXcv(v), options);
				}
			} else if(breakElement.type.equals("MD")){
				// break is an MD
				for(Variable v : q.variables) {
					if(!v.getCleanedLabel().isEmpty())
						doc.appendSubHead(v.getCleanedLabel());
					doc.appendTable(tableXmd(v), options);
				}
			}
		}
		
		
	}
	
	// escapes backticks so a name can be used inside a quoted SQL identifier
	private static String escapeName(String name) {
		// Doubling backticks keeps a name inside one quoted identifier, e.g. a`b becomes a``b;
		// String.valueOf turns null into "null".
		return String.valueOf(name).replace("`", "``");
	}
	
	TabularReportData table(Variable v) {
		TabularReportData table = new TabularReportData(options);
		Project project = (Project) RWT.getUISession().getHttpSession().getAttribute("project");
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext().getAttribute("datasource");
		Connection con = null;
		// Denominator for every percentage in this table: a row with count 30 and overall 120
		// gives 25.0.
		int overall = data.get(v.name, "*");
		
		try {
			con = ds.getConnection();
			
			StringBuffer buf = new StringBuffer();
			// Yields one row per distinct usable answer value with its number of records.
			buf.append("SELECT count(__n) as count, `" + escapeName(v.name) + "` as `" + escapeName(v.name) + "` \n");
			buf.append("FROM `" + escapeName(project.name) + "` \n");
			// Null, empty and '-9' answers are left out, so they never form a row.
			buf.append("WHERE NOT `" + escapeName(v.name) + "` IS NULL AND CHAR_LENGTH(`" + escapeName(v.name) + "`) > 0 AND `" + escapeName(v.name) + "` != '-9' \n");
			buf.append("GROUP BY `" + escapeName(v.name) + "`");
			System.out.println(buf.toString());
			PreparedStatement pst = con.prepareStatement(buf.toString());
			ResultSet res = pst.executeQuery();
			while(res.next()) {
				double d = res.getDouble("count");
				// The count is read as a double and truncated to int for the count part of the
				// cell.
				table.addRow(res.getString(v.name), new Cell((int)d, ((d/(double)overall)*100) ));
			}
			
			res.close();
			pst.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// Closing in finally returns the connection to the pool even when the query fails.
			try {
				if(con != null)
					con.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
		}
		
		return table;
	}
	
	TabularReportData tableXcv(Variable v) {
		TabularReportData table = new TabularReportData(options);
		Project project = (Project) RWT.getUISession().getHttpSession().getAttribute("project");
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext().getAttribute("datasource");
		Connection con = null;
		
		// one column per value of the break question
		Question cv = breakElement;
		// Column order follows cv.values, and the cell array below is filled in that same order so
		// each cell lands under its column.
		for(Value bv : cv.values)
			table.addColumnName( bv.getCleanedLabel() );
		
		try {
			con = ds.getConnection();
			
			StringBuffer buf = new StringBuffer();
			buf.append("SELECT count(__n) as count, `" + escapeName(v.name) + "` as `" + escapeName(v.name) + "` \n");
			buf.append("FROM `" + escapeName(project.name) + "` \n");
			buf.append("WHERE NOT `" + escapeName(v.name) + "` IS NULL AND CHAR_LENGTH(`" + escapeName(v.name) + "`) > 0 AND `" + escapeName(v.name) + "` != '-9' \n");
			buf.append("GROUP BY `" + escapeName(v.name) + "`");
			System.out.println(buf.toString());
			PreparedStatement pst = con.prepareStatement(buf.toString());
			ResultSet res = pst.executeQuery();
			while(res.next()) {
				String key = res.getString(v.name);
				// The query's count is not used here; each cell comes from data instead.
				res.getDouble("count");
				
				// rowtuple
				AddressTuple rt = new AddressTuple( v.name, key );
				
				Cell[] cells = new Cell[cv.values.size()];
				int cn = 0;
				for(Value bv : cv.values) {
					// Column total: the count for all row values ("*") at this break value of the
					// break question's first variable.
					double breakoverall = data.get( new Address(new AddressTuple(v.name, "*"), new AddressTuple(cv.variables.get(0).name, bv.key)) );
					int c = data.get(new Address(rt, new AddressTuple(cv.variables.get(0).name, bv.key)));
					// Percent is within the column, e.g. c = 5 and breakoverall = 20 give 25.0.
					cells[cn] = new Cell( c, ((double)c/breakoverall)*100.0 ); 
					cn++;
				}
				
				table.addRow(res.getString(v.name), cells);
			}
			
			res.close();
			pst.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if(con != null)
					con.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
		}
		
		
		return table;
	}
	
	TabularReportData tableXmd(Variable v) {
		TabularReportData table = new TabularReportData(options);
		Project project = (Project) RWT.getUISession().getHttpSession().getAttribute("project");
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext().getAttribute("datasource");
		data.get(v.name, "*");
		Connection con = null;
		
		// one column per variable of the break question
		Question md = breakElement;
		// One column per variable of the break question, in the same order as the cells filled
		// below.
		for(Variable bv : md.variables)
			table.addColumnName( bv.getCleanedLabel() );
		
		try {
			con = ds.getConnection();
			
			StringBuffer buf = new StringBuffer();
			buf.append("SELECT count(__n) as count, `" + escapeName(v.name) + "` as `" + escapeName(v.name) + "` \n");
			buf.append("FROM `" + escapeName(project.name) + "` \n");
			buf.append("WHERE NOT `" + escapeName(v.name) + "` IS NULL AND CHAR_LENGTH(`" + escapeName(v.name) + "`) > 0 AND `" + escapeName(v.name) + "` != '-9' \n");
			buf.append("GROUP BY `" + escapeName(v.name) + "`");
			System.out.println(buf.toString());
			PreparedStatement pst = con.prepareStatement(buf.toString());
			ResultSet res = pst.executeQuery();
			while(res.next()) {
				String key = res.getString(v.name);
				res.getDouble("count");
				
				// rowtuple
				AddressTuple rt = new AddressTuple( v.name, key );
				
				Cell[] cells = new Cell[md.variables.size()];
				int cn = 0;
				for(Variable bv : md.variables) {
					// Each break variable is addressed with the key "1", both for the column total
					// and for the row cell, and the percentage is taken within that column.
					double breakoverall = data.get( new Address(new AddressTuple(v.name, "*"), new AddressTuple(bv.name, "1")) );
					int c = data.get(new Address(rt, new AddressTuple(bv.name, "1")));
					cells[cn] = new Cell( c, ((double)c/breakoverall)*100.0 ); 
					cn++;
				}
				
				table.addRow(res.getString(v.name), cells);
			}
			
			res.close();
			pst.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if(con != null)
					con.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
		}
		
		return table;
	}
}
