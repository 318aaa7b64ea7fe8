package de.evsania.qtafi.surveymanager.rap.report;

import de.evsania.qtafi.surveymanager.lang.Messages;
import de.evsania.qtafi.surveymanager.rap.composites.HTMLComposite;
import de.evsania.qtafi.surveymanager.rap.export.HtmlDocument;
import de.evsania.qtafi.surveymanager.rap.export.Report;
import de.branolix.qtafi4.model.Question;

import java.text.DecimalFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public abstract class ReportItem extends HTMLComposite {
	private static final long serialVersionUID = 1L;

	/**
	 * One decimal place with at least one integer digit, e.g. 0.04 formats as "0.0" and 12.34 as
	 * "12.3".
	 */
	static final DecimalFormat format = new DecimalFormat("#0.0");

	public static final int TYPE_FREQUENCY = 0x01;
	public static final int TYPE_CHART = 0x02;

	protected static final int TABLE_ROW_ITEM_HEIGHT = 30;
	protected static final int CHART_ROW_ITEM_HEIGHT = 28;
	protected static final int CHART_OFFSET_HEIGHT = 120;
	protected static final int CHART_LEFT_LEGEND_WIDTH = 250;

	public int type = TYPE_FREQUENCY;
	/**
	 * Bit flags from Report; typeLabel tests them in a fixed precedence.
	 */
	public int options = Report.OPTION_PERCENT;

	public final Question q;

	public Button configbutton;

	public Question breakElement = null;

	public String title;

	public int height;

	public ReportItem(Composite parent, int style, Question q) {
		super(parent, style);
		this.q = q;
		// The title starts as the question text.
		this.title = q.text;
	}


	public void setBreak(Question question) {
		breakElement = question;
	}

	public boolean hasBreak() {
		if (breakElement != null) {
			return true;
		}
		return false;
	}

	/**
	 * Percent wins over count, and count over mean, when several flags are set in the item's
	 * options field; no matching flag gives an empty label.
	 */
	public String typeLabel(int opt) {
		if ((options & Report.OPTION_PERCENT) == Report.OPTION_PERCENT) {
			return Messages.get().ReportPage_Percent;
		} else if ((options & Report.OPTION_COUNT) == Report.OPTION_COUNT) {
			return Messages.get().ReportPage_Count;
		} else if ((options & Report.OPTION_MEAN) == Report.OPTION_MEAN) {
			return Messages.get().ReportPage_Mean;
		}
		return "";
	}

	/**
	 * Empty hooks a subclass may override to offer configuration.
	 */
	public void createDialog(Composite parent) {}

	public void onOk() {}

	public void onCancel() {}

	public void build() {
		HtmlDocument html = new HtmlDocument();
		toDocument(html);

		GridData layoutdata = new GridData();
		layoutdata.grabExcessHorizontalSpace = true;
		layoutdata.horizontalAlignment = SWT.FILL;
		layoutdata.heightHint = html.getHeight();

		setLayoutData(layoutdata);

		height = html.getHeight();

		// The height is reused as a CSS min-height, and page-break-inside: avoid keeps the item on
		// one printed page.
		setHtml("<div style=\"min-height: " + html.getHeight()
				+ ";overflow:auto;page-break-inside: avoid;\" >" + html.getHtml()
				+ "</div>");
	}

	public abstract void toDocument(Report report);

}
