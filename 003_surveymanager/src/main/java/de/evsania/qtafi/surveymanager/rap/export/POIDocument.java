/*
 * Builds a .docx report with Apache POI by appending headings, tables, rendered charts and
 * missing-data summaries to one document in call order, then serialising it through write. The
 * constructor loads a template document and reads the export directory and PhantomJS path from
 * projects.properties. It then copies the chart-rendering helper files into that directory. Charts
 * are rendered outside the JVM: a C3 config is written to the export directory, PhantomJS runs
 * render.js on it, and the resulting PNG is embedded and then deleted. Table cells share one
 * border routine that adds white single borders where none exist.
 */
package de.evsania.qtafi.surveymanager.rap.export;

import de.evsania.qtafi.surveymanager.lang.Messages;
import de.evsania.qtafi.surveymanager.rap.report.MissingData;
import de.evsania.qtafi.surveymanager.rap.report.ReportItem;
import de.evsania.qtafi.surveymanager.util.Resources;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.Borders;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;

public class POIDocument implements Report {
	
	/**
	 * format0 rounds to a whole number and format1 keeps one decimal; DecimalFormat rounds
	 * half-even, so 2.5 gives "2" and 2.56 gives "2.6".
	 */
	final DecimalFormat format0 = new DecimalFormat("#0");
	final DecimalFormat format1 = new java.text.DecimalFormat("#0.0");
	/**
	 * Directory shared by the helper files, chart configs and rendered PNGs; it is assigned only
	 * from projects.properties.
	 */
	String exportdirectory;
	/**
	 * Default executable path, replaced when projects.properties has a phantomjs key.
	 */
	String phantomjs = "/usr/local/lib/node_modules/phantomjs/lib/phantom/bin/phantomjs";
	
	public POIDocument() {
		// If the template cannot be read, the error is printed and a blank document is used
		// instead.
		try {
			doc = new XWPFDocument(POIDocument.class.getClassLoader().getResourceAsStream("de/evsania/qtafi/surveymanager/rap/export/empty.docx"));
		} catch (IOException e1) {
			e1.printStackTrace();
			doc=new XWPFDocument();
		}
		// Any failure here is printed and leaves exportdirectory unset and phantomjs at its
		// default.
		final java.util.Properties pp = new java.util.Properties();
		try {
			pp.load(new java.io.FileInputStream((Resources.ResolveFile("/WEB-INF/projects.properties"))));
			exportdirectory = pp.getProperty("exportdirectory");
			phantomjs = pp.getProperty("phantomjs", phantomjs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Must run after exportdirectory is read, since every target path is built from it.
		checkResources();
	}
	
	/**
	 * Copies each of the five rendering files only when it is missing, so copies already in the
	 * directory are kept as they are.
	 */
	protected void checkResources() {
		final File exportdir = new File(exportdirectory);
		final File c3_css = new File(exportdirectory+"/c3.css");
		if (!c3_css.exists()) storeFile("c3.css");
		final File c3_js = new File(exportdirectory+"/c3.min.js");
		if (!c3_js.exists()) storeFile("c3.min.js");
		final File d3_js = new File(exportdirectory+"/d3.min.js");
		if (!d3_js.exists()) storeFile("d3.min.js");
		final File export_html = new File(exportdirectory+"/export.html");
		if (!export_html.exists()) storeFile("export.html");
		final File render_js = new File(exportdirectory+"/render.js");
		if (!render_js.exists()) storeFile("render.js");
	}
	
	/**
	 * Copies one resource from resources/export/ into exportdirectory under the same name. I/O
	 * errors are printed and not rethrown.
	 */
	protected void storeFile(final String file) {
		try {
			InputStream in = POIDocument.class.getClassLoader().getResourceAsStream("resources/export/"+file);
			OutputStream out = new FileOutputStream(exportdirectory+"/"+file);
			IOUtils.copy(in, out);
			in.close();
			out.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * NaN and infinities print as "-". Otherwise PERCENT wins over MEAN, which wins over COUNT:
	 * options 5 (PERCENT|MEAN) turn 12.34 into "12.3%", MEAN alone gives "12.3", and COUNT or no
	 * flag gives "12".
	 */
	protected String formatNumber(final double num, final int options) {
		if (Double.isNaN(num)) return "-";
		if (Double.isInfinite(num)) return "-";
		if ((options & OPTION_PERCENT)==OPTION_PERCENT)	   return format1.format(num)+"%";
		else if ((options & OPTION_MEAN)==OPTION_MEAN)	   return format1.format(num);
		else if ((options & OPTION_COUNT)==OPTION_COUNT)   return format0.format(num);
		return format0.format(num);
	}
	
	/**
	 * A null or empty title becomes "--", and each extra argument is appended with "; " after it,
	 * so "Q1" with "a","b" gives "Q1 a; b; ". The paragraph uses style Heading1 with a bottom
	 * rule.
	 */
	public void appendHead(String tit, String... args) {
		if (tit==null) tit = "--";
		if (tit.length()==0) tit= "--";
		tit += " ";
		for (String string : args) {
			tit += string+"; ";
		}
		XWPFParagraph h1 = doc.createParagraph();
		h1.setStyle("Heading1");
		h1.createRun().setText(tit);
		h1.setBorderBottom(Borders.SINGLE);
	}
	
	@Override
	public void appendHead(ReportItem item, String... args) {
		// The heading text is the question id and text joined by " - ", followed by the same
		// arguments.
		appendHead(item.q.id+" - "+item.q.text,args);
	}
	
	@Override
	public void appendSubHead(String tit, String... args) {
		if (tit==null) tit = "--";
		if (tit.length()==0) tit= "--";
		XWPFParagraph h1 = doc.createParagraph();
		h1.setStyle("Heading3");
		XWPFRun r = h1.createRun();
		r.setBold(true);
		r.setText(tit);
	}

	@Override
	public void appendFoot(String foot, String... args) {
		// Writes one italic paragraph prefixed with "Question: "; extra arguments are ignored.
		XWPFParagraph h1 = doc.createParagraph();
		XWPFRun r = h1.createRun();
		r.setItalic(true);
		r.setText("Question: "+foot);
	}

	@Override
	public void appendTable(TabularReportData tabledata, int options) {
		int rows = 0;
		boolean addTotals = ((options & OPTION_TOTALS)==OPTION_TOTALS);
		rows+=tabledata.rowcount();
		if (tabledata.tableHead) rows++;
		if (addTotals) rows++;
		final XWPFTable table = doc.createTable(rows,tabledata.colcount());
		
		final CTTbl cttable = table.getCTTbl();
		final CTTblPr pr = cttable.getTblPr();
		final CTTblWidth tblW = pr.getTblW();
		// OOXML measures pct widths in fiftieths of a percent, so 5000 spans the full text width.
		tblW.setW(java.math.BigInteger.valueOf(5000));
		tblW.setType(STTblWidth.PCT);
		pr.setTblW(tblW);
		cttable.setTblPr(pr);
		
		int row = 0;
		// The header leaves column 0 blank and puts column name i in column i+1, so colnames may
		// not outnumber colcount()-1.
		if (tabledata.tableHead) {
			final XWPFTableCell cell = table.getRow(row).getCell(0);
			int c = 1;
			for (String col : tabledata.colnames) {
				XWPFTableCell cell1 = table.getRows().get(row).getTableCells().get(c);
				XWPFParagraph paragraph = cell1.addParagraph();
				XWPFRun run = paragraph.createRun();
				paragraph.setAlignment(ParagraphAlignment.RIGHT);
				run.setText(col);
				run.setBold(true);
				cell1.getCTTc().addNewTcPr().addNewTcW().setW(BigInteger.valueOf(2000));
				c++;
			}
			row++;
		}
		int tdRowCounter=0;
		// Data rows run from just after the header to the last row, or to the one before it when a
		// totals row is reserved. tdRowCounter indexes tabledata.rows separately because row is
		// offset by the header.
		for (; row < (addTotals?(rows-1):rows); row++) {
        	XWPFTableCell lcell = table.getRows().get(row).getTableCells().get(0);
			lcell.setText(tabledata.rows.get(tdRowCounter).label);
            // Column c shows cells[c-1] because column 0 holds the label. A row shorter than
            // colcount()-1 cells leaves its last columns empty, since rows are not padded.
            for (int c = 1; c <= tabledata.rows.get(tdRowCounter).cells.length; c++){
        		XWPFTableCell cell = table.getRows().get(row).getTableCells().get(c);
        		cell.getCTTc().addNewTcPr().addNewTcW().setW(BigInteger.valueOf(2000));
        		XWPFParagraph cp = cell.getParagraphs().get(0);
        		cp.setAlignment(ParagraphAlignment.RIGHT);
        		TabularReportData.Cell currentCell = tabledata.rows.get(tdRowCounter).cells[c-1];
        		// The field shown follows the table's own options and not the options argument,
        		// which here only decides whether a totals row exists.
        		String text = formatNumber(((tabledata.options & OPTION_COUNT)==OPTION_COUNT)?currentCell.count:currentCell.value,tabledata.options);
        		cp.createRun().setText(text);
            }
            tdRowCounter++;
        }
		// Totals fill columns 1 to colcount()-1 from totals.cells. With 3 data columns that reads
		// cells[0..2], so totals must be set and hold at least as many cells as the widest row.
		if (addTotals) {
			XWPFTableCell lcell = table.getRows().get(row).getTableCells().get(0);
			lcell.setText("Total");
            for (int c = 1; c < tabledata.colcount(); c++){
        		XWPFTableCell cell = table.getRows().get(row).getTableCells().get(c);
        		cell.getCTTc().addNewTcPr().addNewTcW().setW(BigInteger.valueOf(2000));
        		XWPFParagraph cp = cell.getParagraphs().get(0);
        		cp.setAlignment(ParagraphAlignment.RIGHT);
        		TabularReportData.Cell currentCell = tabledata.totals.cells[c-1];
        		String text = formatNumber(((tabledata.options & OPTION_COUNT)==OPTION_COUNT)?currentCell.count:currentCell.value,tabledata.options);
        		cp.createRun().setText(text);
            }
            row++;
		}
		// Runs last so that every cell, including empty header and label cells, gets the same
		// borders.
		for (XWPFTableRow xrow : table.getRows()) {
			for (XWPFTableCell xcell : xrow.getTableCells()) {
				setCellStyle(xcell);
			}
		}
	}

	/**
	 * Adds borders only to cells that have no border settings yet; cells whose borders already
	 * exist keep them.
	 */
	private void setCellStyle(XWPFTableCell xcell) {
		CTTcPr cttcpr = xcell.getCTTc().getTcPr();
		if (cttcpr==null) {
			CTTcPr newTcPr = xcell.getCTTc().addNewTcPr();
			CTTcBorders newTcBorders = newTcPr.addNewTcBorders();
			createBorders(newTcBorders);
		} else {
			if (cttcpr.getTcBorders()==null) {
				CTTcBorders tcBorders = cttcpr.addNewTcBorders();
				
				createBorders(tcBorders);
			} else {
				CTTcBorders tcBorders = cttcpr.getTcBorders();
				tcBorders.getBottom();
				tcBorders.getLeft();
				tcBorders.getRight();
				tcBorders.getTop();
			}
		}
	}

	/**
	 * Reuses any side that is already present and creates the rest, so all four sides get the same
	 * style.
	 */
	private void createBorders(CTTcBorders newTcBorders) {
		CTBorder bottom 	= null;
		CTBorder top 		= null;
		CTBorder right 		= null;
		CTBorder left 		= null;
		
		if (newTcBorders.getBottom()==null)
			bottom = newTcBorders.addNewBottom();
		else
			bottom = newTcBorders.getBottom();
		if (newTcBorders.getLeft()==null)
			left = newTcBorders.addNewLeft();
		else
			left = newTcBorders.getLeft();
		if (newTcBorders.getRight()==null)
			right = newTcBorders.addNewRight();
		else
			right = newTcBorders.getRight();
		if (newTcBorders.getTop()==null)
			top = newTcBorders.addNewTop();
		else
			top = newTcBorders.getTop();
		
		setBorderStyle(bottom);
		setBorderStyle(left);
		setBorderStyle(right);
		setBorderStyle(top);
	}

	/**
	 * sz counts eighths of a point, so 6 draws a 0.75 pt single line, white with colour ffffff and
	 * no spacing.
	 */
	private void setBorderStyle(CTBorder border) {
		if (border!=null) {
			border.setColor("ffffff");
			border.setSz(BigInteger.valueOf(6));
			border.setSpace(BigInteger.ZERO);
			border.setVal(STBorder.SINGLE);
		} else {
			System.err.println("CTBorder not defined");
		}
	}
	
	final int renderwidth = 1500;
	

	@Override
	public synchronized void appendChart(final ChartData chartdata, final int options) {
		// A random UUID gives each chart its own config and PNG file names inside the shared
		// directory.
		final String taskid = "chart_"+UUID.randomUUID().toString();
		try {
			// write the chart config, let phantomjs render it to <taskid>.png and embed the image
			BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(exportdirectory+"/"+taskid)));
			wr.append(chartdata.getC3Config(taskid));
			wr.flush();
			wr.close();
			Runtime rt = Runtime.getRuntime();
			
			// Runs with the export directory as working directory so the relative render.js and
			// task file resolve there. The command string is split on whitespace, so the phantomjs
			// path must contain no spaces.
			Process p = rt.exec(phantomjs+" render.js "+taskid, null, new File(exportdirectory));
			BufferedReader reader = 
   		         new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			// Reading stdout to its end before waitFor keeps the child process from stalling on a
			// full output pipe; each line is echoed to the console.
			while ((line = reader.readLine())!= null) {
				System.out.println("phantomjs: "+line);
			}
			p.waitFor();
			
			// Embeds the image at half the chart's width and height, which appendImage takes as
			// points, then quietly deletes both temporary files.
			appendImage(new FileInputStream(exportdirectory+"/"+taskid+".png"),chartdata.width/2,chartdata.height/2);
			FileUtils.deleteQuietly(new File(exportdirectory+"/"+taskid));
			FileUtils.deleteQuietly(new File(exportdirectory+"/"+taskid+".png"));
			
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Does nothing; pictures enter the document only through the width-and-height overload.
	 */
	@Override
	public void appendImage(InputStream is, int options) {
	}
	
	/**
	 * Adds a paragraph holding a line break and then the PNG. Units.toEMU turns points into EMUs
	 * at 12,700 per point, so a width of 400 becomes 5,080,000. A failed insert is printed and
	 * leaves the paragraph with only its break.
	 */
	public synchronized void appendImage(final InputStream ins, int width, int height) {
		final XWPFParagraph p = doc.createParagraph();
		final XWPFRun r = p.createRun();
		r.addBreak();
		try {
			r.addPicture(ins, Document.PICTURE_TYPE_PNG, "chart.png", Units.toEMU(width), Units.toEMU(height));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void appendMissingInfo(MissingData data, int options) {
		// A two-column table of label and value for missing cases, total answers and question
		// type, with counts printed as whole numbers through OPTION_NONE.
		XWPFTable table = doc.createTable(3,2);
		
		final XWPFParagraph p11=table.getRow(0).getCell(0).getParagraphs().get(0);
		p11.createRun().setText(Messages.get().ReportPage_MissingCases);
		final XWPFParagraph p12=table.getRow(0).getCell(1).getParagraphs().get(0);
		p12.createRun().setText(formatNumber(data.missing,OPTION_NONE));
		
		final XWPFParagraph p21=table.getRow(1).getCell(0).getParagraphs().get(0);
		p21.createRun().setText(Messages.get().ReportPage_TotalAnswers);
		final XWPFParagraph p22=table.getRow(1).getCell(1).getParagraphs().get(0);
		p22.createRun().setText(formatNumber(data.responses,OPTION_NONE));
		
		final XWPFParagraph p31=table.getRow(2).getCell(0).getParagraphs().get(0);
		p31.createRun().setText(Messages.get().ReportPage_QuestionType);
		final XWPFParagraph p32=table.getRow(2).getCell(1).getParagraphs().get(0);
		p32.createRun().setText(data.type);
		
		// Each of the six cells received exactly one run above, so get(0) finds it; each run is
		// italicised and each cell gets the shared borders.
		for (XWPFTableRow xrow : table.getRows()) {
			for (XWPFTableCell xcell : xrow.getTableCells()) {
				xcell.getParagraphs().get(0).getRuns().get(0).setItalic(true);
				setCellStyle(xcell);
			}
		}
	} 
	
	/**
	 * Closes the given stream after writing, so callers must not reuse it; an IOException is
	 * printed, not thrown.
	 */
	public void write(final OutputStream os) {
		try {
			doc.write(os);
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	XWPFDocument doc;
	
	/**
	 * For n = 12 (MEAN|TOTALS) this prints true for totals and mean and false for count; the loop
	 * shows that i & 8 is 8 only for i = 8 and 9.
	 */
	public static void main(String[] args) throws Exception {
		int n=8+4;
		System.out.println("totals -> "+((n & OPTION_TOTALS)==OPTION_TOTALS));
		System.out.println("mean -> "+((n & OPTION_MEAN)==OPTION_MEAN));
		System.out.println("count -> "+((n & OPTION_COUNT)==OPTION_COUNT));
		for (int i = 0; i < 10; i++) {
			System.out.println(i+" -> "+(i & OPTION_TOTALS));
		}
	}

}
