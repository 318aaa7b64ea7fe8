/*
 * Holds one table's column names, labelled rows and optional totals row, and tracks the widest row
 * so exporters can size a grid before filling it. The display options are fixed at construction.
 */
package de.evsania.qtafi.surveymanager.rap.export;

import java.util.ArrayList;
import java.util.List;

public class TabularReportData {
	
	public static class Row {
		public String label;
		public Cell[] cells;
	}
	
	public static class Cell {
		public int count=0;
		public double value=0;
		public Cell(final int count, final double val) {
			this.count=count;
			this.value=val;
		}
	}
	
	public List<String>	colnames= new ArrayList<String>();
	public List<Row>	rows	= new ArrayList<Row>();
	public Row			totals;
	private int 		colcount=0;
	public boolean		tableHead=false;
	public final int 	options;

	public TabularReportData(int options) {
		this.options=options;
	}
	
	public void addColumnName(String colname) {
		// Adding any column name switches on the header row.
		tableHead=true;
		colnames.add(colname);
	}
	
	public void addRow(String rowhead, Cell... cell) {
		Row r = new Row();
		r.label=rowhead;
		r.cells=cell;
		// colcount only grows, so a later shorter row does not shrink it; totals rows count too.
		colcount=Math.max(colcount, cell.length);
		rows.add(r);
	}
	
	public void addTotalRow(String rowhead, Cell... cell) {
		totals = new Row();
		totals.label=rowhead;
		totals.cells=cell;
		colcount=Math.max(colcount, cell.length);
	}
	
	public int rowcount() {
		return rows.size();
	}
	
	/**
	 * Adds one for the label column, so rows of at most 3 cells give 4.
	 */
	public int colcount() {
		return colcount+1;
	}
	
	
}
