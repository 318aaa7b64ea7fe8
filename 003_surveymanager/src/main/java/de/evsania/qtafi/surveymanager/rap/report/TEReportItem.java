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

public class TEReportItem extends ReportItem {
	
	private static final long serialVersionUID = 1L;
	
	Text titleInput;
	
	Button countbutton;
	Button percentbutton;
	
	/**
	 * Holds the totals and per-cell break counts used as counts and percentage denominators; it is
	 * created once per item in the constructor.
	 */
	ReportData data;
	/**
	 * Set by the remove button but applied only in onOk, so breakElement stays intact while the
	 * dialog is open.
	 */
	boolean removeBreak = false;

	public TEReportItem(Composite parent, int style, Question q) {
		super(parent, style, q);
		data = new ReportData();
		// Counts are the default display, so the count radio starts selected in a new item's
		// dialog.
		options = Report.OPTION_COUNT;
	}
	
	@Override
	public void createDialog(Composite parent) {
		// A removal pressed in an earlier dialog that was cancelled does not carry over.
		removeBreak = false;
		// Titelzeile
		Label titlelabel = new Label(parent, SWT.NONE);
		titlelabel.setText(Messages.get().ReportPage_Title);
		titlelabel.setLayoutData( new GridData(200, 22) );
		titleInput = new Text(parent, SWT.BORDER );
		// The title field cannot be edited, so onOk copies back the same title it was given.
		titleInput.setEditable(false);
		titleInput.setLayoutData( new GridData(GridData.FILL_HORIZONTAL) );
		titleInput.setText(title);
		// Zeile Ansicht
		Label showlabel = new Label(parent, SWT.NONE);
		showlabel.setText(Messages.get().ReportPage_Show);
		GridData gd = new GridData(); 
		gd.verticalSpan = 2; 
		showlabel.setLayoutData(gd);
		percentbutton = new Button(parent, SWT.RADIO);
		percentbutton.setText(Messages.get().ReportPage_Percent);
		// Each radio reflects one option bit; with options equal to OPTION_COUNT only the count
		// button is selected.
		percentbutton.setSelection( (options & Report.OPTION_PERCENT) == Report.OPTION_PERCENT);
		countbutton = new Button(parent, SWT.RADIO);
		countbutton.setText(Messages.get().ReportPage_Count);
		countbutton.setSelection( (options & Report.OPTION_COUNT) == Report.OPTION_COUNT );
		// Zeile breaktable
		Label brelabel = new Label(parent, SWT.NONE);
		brelabel.setText(Messages.get().ReportPage_Break);
		brelabel.setLayoutData(new GridData(200, 22));
		final Text breaklist = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
		breaklist.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if (hasBreak()){
			breaklist.setText( breakElement.toString() );
		}else{
			breaklist.setText("--");
		}
		// Zeile Break entfernen
		Label empty = new Label(parent, SWT.NONE);
		empty.setText("");
		Button trash = new Button(parent, SWT.PUSH);
		trash.setText(Messages.get().ReportPage_RemoveBreak);
		trash.addSelectionListener( new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				// Only flags the removal and blanks the field; breakElement itself is cleared in
				// onOk.
				removeBreak=true;
				breaklist.setText("--");
			}
		});
	}
	
	@Override
	public void onOk() {
		type = TYPE_FREQUENCY;
		title = titleInput.getText();
		// This evaluates to 0 and clears earlier bits, so at most one display bit is set below;
		// with neither radio selected options stays 0.
		options = 0 << 1;
		if ( countbutton.getSelection() ){
			options |= Report.OPTION_COUNT;
		}else if (percentbutton.getSelection() ){
			options |= Report.OPTION_PERCENT;
		}
		// Resets the flag after nulling the break so a later dialog starts without a pending
		// removal.
		if(removeBreak){ 
			breakElement = null;
			removeBreak=false;
		}
		// Runs after type, title, options and breakElement have been updated.
		super.onOk();
	}
	
	@Override
	public void toDocument(Report doc) {
		// One table per question variable; a subheading is written only when the variable's
		// cleaned label is not empty.
		if( !hasBreak() ){
			doc.appendHead( this, typeLabel(options) );
			for(Variable v : q.variables){
				if( !v.getCleanedLabel().isEmpty() ){
					doc.appendSubHead( v.getCleanedLabel() );
				}
				doc.appendTable( table(v), options );
			}
		}else{
			String bs = breakElement.text;
			doc.appendHead( this, Messages.get().ReportPage_BreakBy + " " + bs, typeLabel(options) );
			// A break type other than "CV" or "MD" writes the head but no tables.
			if( breakElement.type.equals("CV") ){
				for(Variable v : q.variables){
					if( !v.getCleanedLabel().isEmpty() ){
						doc.appendSubHead( v.getCleanedLabel() );
					}
					doc.appendTable( tableXcv(v), options );
				}
			}else if (breakElement.type.equals("MD")){
				for(Variable v : q.variables){
					if( !v.getCleanedLabel().isEmpty() ){
						doc.appendSubHead( v.getCleanedLabel() );
					}
					doc.appendTable( tableXmd(v), options );
				}
			}
		}
		// The missing-data block follows the tables in every case, with or without a break.
		doc.appendMissingInfo( missingData(), options );
	}
	
	/* ******************************
	 * Data
	 */	
	
	TabularReportData table(Variable v){

		TabularReportData table = new TabularReportData( options );
		// The project comes from the HTTP session attribute "project" and its name is used as the
		// SQL table name; the connection pool comes from the application context.
		Project project = (Project) RWT.getUISession().getHttpSession().getAttribute("project");
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext().getAttribute("datasource");
		Connection con = null;
		// Denominator for every percentage in this table: a value counted 25 times with overall
		// 200 gives 12.5.
		int overall = data.get( v.name, "*" );

		try {

			con = ds.getConnection();
			
			StringBuffer buf = new StringBuffer();
			// Counts rows per distinct value of the variable, leaving out NULL, empty strings and
			// the value '-9'; each result row becomes one table row named by that value.
			buf.append( "SELECT count(__n) as count, `" + v.name + "` as `" + v.name + "` \n");
			buf.append( "FROM `"+ project.name +"` \n" );
			buf.append( "WHERE NOT `" + v.name + "` IS NULL " );
			buf.append( "AND CHAR_LENGTH(`" + v.name + "`) > 0 " );
			buf.append( "AND `" + v.name + "`!='-9'\n" );
			buf.append( "GROUP BY `" + v.name + "`" );

			System.out.println( buf.toString() );
			PreparedStatement pst = con.prepareStatement( buf.toString() );
			ResultSet res = pst.executeQuery();

			while (res.next()){
				int d = res.getInt("count");
				table.addRow( res.getString(v.name), new Cell( d, (double)d/(double)overall*100.00 ) );
			}
			res.close();
			pst.close();

		} catch (SQLException ex) {
			// On an SQL error the table is returned with whatever rows were added before it; the
			// connection is still closed in finally.
			ex.printStackTrace();
		} finally {
			try {
				if (con != null) {
					con.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return table;
	}
	
	/**
	 * Adds one column per value of the break question; each cell holds the count for this row
	 * value within that break value, as a percentage of the column total.
	 */
	TabularReportData tableXcv(Variable v){
		TabularReportData table = new TabularReportData( options );
		Project project = (Project) RWT.getUISession().getHttpSession().getAttribute("project");
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext().getAttribute("datasource");
		Connection con = null;
		Question cv = breakElement;
		
		for(Value bv : cv.values){
			table.addColumnName( bv.getCleanedLabel() );
		}
		
		try {
			con = ds.getConnection();
			StringBuffer buf = new StringBuffer();
			buf.append( "SELECT count(__n) as count, `" + v.name + "` as " + v.name + " \n");
			buf.append( "FROM `"+ project.name +"` \n" );
			buf.append( "WHERE NOT `" + v.name + "` IS NULL " );
			buf.append( "AND CHAR_LENGTH(`" + v.name + "`) > 0 " );
			buf.append( "AND `" + v.name + "`!='-9'\n" );
			buf.append( "GROUP BY `" + v.name + "`" );
			
			PreparedStatement pst = con.prepareStatement( buf.toString() );
			ResultSet res = pst.executeQuery();

			while (res.next()){
				String key = res.getString(v.name); 
				res.getDouble("count");
				AddressTuple rt = new AddressTuple( v.name, key );
				
				// One cell per break value, filled in the same order as the column names added
				// above.
				Cell[] cells = new Cell[cv.values.size()];
				int cn = 0;
				
				for(Value bv : cv.values){
					// Only the first variable of the break question is used; the column total is
					// the figure for any value of this variable ("*") within the break value, e.g.
					// count 10 of a total 40 gives 25.0.
					double breakoverall = data.get( new Address(new AddressTuple(v.name, "*"), new AddressTuple( cv.variables.get(0).name, bv.key) ) );
					int c = data.get( new Address(rt, new AddressTuple( cv.variables.get(0).name, bv.key) ) );
					cells[cn] = new Cell( c, (double)c/breakoverall*100.00 );
					cn++;
				}
				
				table.addRow( res.getString(v.name), cells );
			}
			res.close();
			pst.close();

		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (con != null) {
					con.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		return table;
	}
	
	/**
	 * Adds one column per variable of the break question; each cell counts rows where that break
	 * variable equals "1", as a percentage of its column total.
	 */
	TabularReportData tableXmd(Variable v){
		TabularReportData table = new TabularReportData( options );
		Project project = (Project) RWT.getUISession().getHttpSession().getAttribute("project");
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext().getAttribute("datasource");
		data.get( v.name, "*" );
		Connection con = null;
		Question md = breakElement;
		
		// add col names
		for(Variable bv : md.variables){
			table.addColumnName( bv.getCleanedLabel() );
		}
		
		try {
			
			con = ds.getConnection();
			StringBuffer buf = new StringBuffer();
			buf.append( "SELECT count(__n) as count, `" + v.name + "` as " + v.name + " \n");
			buf.append( "FROM `"+ project.name +"` \n" );
			buf.append( "WHERE NOT `" + v.name + "` IS NULL " );
			buf.append( "AND CHAR_LENGTH(`" + v.name + "`) > 0 " );
			buf.append( "AND `" + v.name + "`!='-9'\n" );
			buf.append( "GROUP BY `" + v.name + "`" );
			
			PreparedStatement pst = con.prepareStatement( buf.toString() );
			ResultSet res = pst.executeQuery();

			while (res.next()){
				String key = res.getString(v.name); 
				res.getDouble("count");
				AddressTuple rt = new AddressTuple( v.name, key );
				
				Cell[] cells = new Cell[md.variables.size()];
				int cn = 0;
				
				for(Variable bv : md.variables){
					// The column total pairs any value of this variable ("*") with the break
					// variable at "1".
					double breakoverall = data.get( new Address(new AddressTuple(v.name, "*"), new AddressTuple( bv.name, "1") ) );
					int c = data.get( new Address(rt, new AddressTuple( bv.name, "1") ) );
					cells[cn] = new Cell( c, (double)c/breakoverall*100.00 );
					cn++;
				}
				
				table.addRow( res.getString(v.name), cells );
			}
			res.close();
			pst.close();

		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (con != null) {
					con.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		return table;
	}
	
	/**
	 * Responses are the figure for the address joining every question variable with "*"; missing
	 * is the overall figure data.get() minus that, e.g. 120 and 100 give 20 missing.
	 */
	MissingData missingData(){
		MissingData md = new MissingData();
		AddressTuple[] varTuples = new AddressTuple[q.variables.size()];
		int i = 0;
		for(Variable v : q.variables){
			varTuples[i++] = new AddressTuple(v.name,"*");
		}
		md.responses = data.get(new Address(varTuples));
		md.missing = data.get() - md.responses;
		md.type = "TE";
		return md;
	}

}
