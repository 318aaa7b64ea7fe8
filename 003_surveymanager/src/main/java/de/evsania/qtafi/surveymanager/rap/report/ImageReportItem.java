/*
 * Report item that writes only a fixed "Image" heading into the report; it overrides no dialog
 * behaviour of ReportItem.
 */
package de.evsania.qtafi.surveymanager.rap.report;

import de.evsania.qtafi.surveymanager.rap.export.Report;
import de.branolix.qtafi4.model.Question;

import org.eclipse.swt.widgets.Composite;

public class ImageReportItem extends ReportItem {

	private static final long serialVersionUID = 1L;

	public ImageReportItem(Composite parent, int style, Question q) {
		super(parent, style, q);
	}

	@Override
	public void toDocument(Report doc) {
		doc.appendHead("Image");
		
	}

}
