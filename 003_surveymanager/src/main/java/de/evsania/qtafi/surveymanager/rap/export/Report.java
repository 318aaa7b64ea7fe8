/*
 * Declares the calls that build a report section by section, shared by the .docx and spreadsheet
 * exporters, plus bit flags that callers OR together into options.
 */
package de.evsania.qtafi.surveymanager.rap.export;

import de.evsania.qtafi.surveymanager.rap.report.MissingData;
import de.evsania.qtafi.surveymanager.rap.report.ReportItem;

import java.io.InputStream;

public interface Report {
	
	/**
	 * Each flag is its own bit, so flags combine with | and are tested with &;
	 * OPTION_PERCENT|OPTION_TOTALS is 9.
	 */
	public static final int OPTION_NONE	 	= 0;
	public static final int OPTION_PERCENT 	= 1;
	public static final int OPTION_COUNT 	= 2;
	public static final int OPTION_MEAN  	= 4;
	public static final int OPTION_TOTALS  	= 8;
		
	void appendHead(String tit, String... subs);
	void appendHead(ReportItem item, String... subs);
	void appendSubHead(String tit, String... subs);
	void appendFoot(String foot, String... subs);
	void appendTable(TabularReportData tabledata, int options);
	void appendChart(ChartData chartdata, int options);
	void appendImage(InputStream is, int options);
	void appendMissingInfo(MissingData data, int options);
	
}
