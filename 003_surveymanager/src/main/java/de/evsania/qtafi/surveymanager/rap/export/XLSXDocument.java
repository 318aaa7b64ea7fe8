/*
 * Writes the report calls into a single spreadsheet sheet, advancing a shared row counter so
 * sections stack from top to bottom. Headings become a row of text cells, and tables become a
 * label cell followed by numeric cells. Charts, images, footers and missing-data info add nothing
 * here. write serialises the workbook once everything has been appended.
 */
package de.evsania.qtafi.surveymanager.rap.export;

import de.evsania.qtafi.surveymanager.rap.report.MissingData;
import de.evsania.qtafi.surveymanager.rap.report.ReportItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class XLSXDocument implements Report {
	
	Workbook doc;
	Sheet sheet;
	/**
	 * Index of the next sheet row to create; every method that writes a row increments it, so
	 * calls must come in the order the sections should appear.
	 */
	int row = 0;
	
	public XLSXDocument() {
		doc = new XSSFWorkbook();
		sheet = doc.createSheet();
	}
	
	/**
	 * Cells hold raw numbers rather than text, so NaN and infinities become 0 instead of a dash;
	 * options is ignored.
	 */
	protected double formatNumber(final double num, final int options) {
		if (Double.isNaN(num)) return 0;
		if (Double.isInfinite(num)) return 0;
		return num;
	}
	
	/**
	 * The title fills the first cell and each extra argument fills the next cell to its right.
	 */
	public void appendHead(String tit, String... args) {
		Row sheetrow = sheet.createRow(row++);
		int ce = 0;
		Cell sheetcell = sheetrow.createCell(ce++);
		sheetcell.setCellValue(tit);
		for (String string : args) {
			Cell sheetcelll = sheetrow.createCell(ce++);
			sheetcelll.setCellValue(string);
		}
	}
	
	@Override
	public void appendHead(ReportItem item, String... args) {
		// The first cell holds item.title, and the arguments follow as in the string overload.
		Row sheetrow = sheet.createRow(row++);
		int ce = 0;
		Cell sheetcell = sheetrow.createCell(ce++);
		sheetcell.setCellValue(item.title);
		for (String string : args) {
			Cell sheetcelll = sheetrow.createCell(ce++);
			sheetcelll.setCellValue(string);
		}
	}
	
	@Override
	public void appendSubHead(String tit, String... args) {
		Row sheetrow = sheet.createRow(row++);
		int ce = 0;
		Cell sheetcell = sheetrow.createCell(ce++);
		sheetcell.setCellValue(tit);
		for (String string : args) {
			Cell sheetcelll = sheetrow.createCell(ce++);
			sheetcelll.setCellValue(string);
		}
	}

	@Override
	public void appendFoot(String foot, String... args) {
	}

	@Override
	public void appendTable(TabularReportData tabledata, int options) {
		// The header row keeps column 0 blank so that column names line up above the data cells.
		if (tabledata.tableHead) {
			Row sheetrow = sheet.createRow(row++);
			Cell labelcell = sheetrow.createCell(0);
			labelcell.setCellValue("");
			int i = 0;
			for (String col : tabledata.colnames) {
				Cell sheetcell = sheetrow.createCell(i+1);
				sheetcell.setCellValue(col);
				i++;
			}
		}
		for (int r = 0; r < tabledata.rowcount(); r++) {
			Row sheetrow = sheet.createRow(row++);
        	Cell labelcell = sheetrow.createCell(0);
        	labelcell.setCellValue(tabledata.rows.get(r).label);
            for (int c = 1; c <= tabledata.rows.get(r).cells.length; c++){
            	Cell sheetcell = sheetrow.createCell(c);
            	// The options argument decides which field fills each cell: COUNT wins over
            	// PERCENT, which wins over MEAN. With none of these set, the cells are created
            	// empty.
            	if ((options & OPTION_COUNT)==OPTION_COUNT)
            		sheetcell.setCellValue(formatNumber(tabledata.rows.get(r).cells[c-1].count,tabledata.options));
            	else if ((options & OPTION_PERCENT)==OPTION_PERCENT)
            		sheetcell.setCellValue(formatNumber(tabledata.rows.get(r).cells[c-1].value,tabledata.options));
            	else if ((options & OPTION_MEAN)==OPTION_MEAN)
            		sheetcell.setCellValue(formatNumber(tabledata.rows.get(r).cells[c-1].value,tabledata.options));
            }
        }
		// With a header, one total cell is written per column name, read from totals.cells at the
		// same index; without a header, only the first total cell is written. MEAN alone writes no
		// total values.
		if ((options & OPTION_TOTALS)==OPTION_TOTALS) {
			Row sheetrow = sheet.createRow(row++);
			Cell labelcell = sheetrow.createCell(0);
        	labelcell.setCellValue("Total");
        	if (tabledata.tableHead) {
        		int i = 0;
        		for (String col : tabledata.colnames) {
        			if ((options & OPTION_COUNT)==OPTION_COUNT) {
        				Cell cell = sheetrow.createCell(i+1);
        				cell.setCellValue(formatNumber(tabledata.totals.cells[i].count,OPTION_COUNT));
        			} else if ((options & OPTION_PERCENT)==OPTION_PERCENT) {
        				Cell cell = sheetrow.createCell(i+1);
        				cell.setCellValue(formatNumber(tabledata.totals.cells[i].value,OPTION_PERCENT));
        			}
        			i++;
				}
        	} else {
        		if ((options & OPTION_COUNT)==OPTION_COUNT) {
    				Cell cell = sheetrow.createCell(1);
    				cell.setCellValue(formatNumber(tabledata.totals.cells[0].count,OPTION_COUNT));
    			} else if ((options & OPTION_PERCENT)==OPTION_PERCENT) {
    				Cell cell = sheetrow.createCell(1);
    				cell.setCellValue(formatNumber(tabledata.totals.cells[0].value,OPTION_PERCENT));
    			}
        	}
		}
		// An empty spacer row separates this table from the next section.
		sheet.createRow(row++);
	}

	/**
	 * Charts have no spreadsheet form here, so this call leaves the sheet and the row counter
	 * unchanged.
	 */
	@Override
	public void appendChart(ChartData data, int options) {
	}

	@Override
	public void appendImage(InputStream is, int options) {
	}

	@Override
	public void appendMissingInfo(MissingData data, int options) {
	}
	
	/**
	 * Closes the given stream after writing; an IOException is printed, not thrown.
	 */
	public void write(final OutputStream os) {
		try {
			doc.write(os);
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	
	
}
