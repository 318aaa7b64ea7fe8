package de.evsania.qtafi.surveymanager.rap.report;

import de.evsania.qtafi.surveymanager.lang.Messages;
import de.evsania.qtafi.surveymanager.rap.export.Report;
import de.branolix.qtafi4.model.Question;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class HLReportItem extends ReportItem {

	private static final long serialVersionUID = 1L;
	
	Text titleInput;

	public HLReportItem(Composite parent, int style, Question q) {
		super(parent, style, q);
	}

	@Override
	public void createDialog(Composite parent) {
		Label titlelabel = new Label(parent, SWT.NONE);
		titlelabel.setText(Messages.get().ReportPage_Title);
		titlelabel.setLayoutData(new GridData(200, 22));
		
		titleInput = new Text(parent, SWT.BORDER);
		titleInput.setEditable(false);
		titleInput.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The field cannot be edited, so onOk always writes back the title shown here.
		titleInput.setText(title);
	}
	
	@Override
	public void onOk() {
		title = titleInput.getText();
	}

	@Override
	public void toDocument(Report doc) {
		doc.appendHead(title);
	}
}
