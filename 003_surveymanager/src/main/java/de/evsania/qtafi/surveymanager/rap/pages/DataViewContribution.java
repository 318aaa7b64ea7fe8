/*
 * Contributes the response-data page for the current session project. createControl builds a
 * toolbar with an order toggle, a CSV export and a delete action beside a virtual table.
 * setTableData fetches the column list, honouring the order toggle, and resets the row count,
 * while the SetData listener pulls each row from the database only when the table needs it. The
 * cols list is shared between setTableData and that listener, so rows load against the latest
 * column layout.
 */
package de.evsania.qtafi.surveymanager.rap.pages;

import de.evsania.qtafi.surveymanager.lang.Messages;
import de.evsania.qtafi.surveymanager.model.Breadcrumb;
import de.evsania.qtafi.surveymanager.model.Project;
import de.evsania.qtafi.surveymanager.rap.UIPage;
import de.evsania.qtafi.surveymanager.rap.UIPageContribution;
import de.evsania.qtafi.surveymanager.rap.UIPages;
import de.evsania.qtafi.surveymanager.util.DataDownloadService;
import de.evsania.qtafi.surveymanager.util.DbColumn;
import de.evsania.qtafi.surveymanager.util.DbHelpers;
import de.evsania.qtafi.surveymanager.util.DbRow;
import de.evsania.qtafi.surveymanager.util.SessionResource;

import java.io.OutputStream;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.rap.rwt.RWT;
import org.eclipse.rap.rwt.client.service.JavaScriptExecutor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class DataViewContribution implements UIPageContribution  {
	private static final long serialVersionUID = 1L;

	@Override
	public String getId() {
		return "data";
	}

	@Override
	public String getTitle() {
		return Messages.get().DataView_Title;
	}

	@Override
	public String getIdentifier() {
		return "data";
	}

	@Override
	public UIPage createPage() {
		return new UIPage() {
			private static final long serialVersionUID = 1L;
			
			Project project;
			Table tableview;
			Button order;
			Composite parent;
			List<DbColumn> cols;
			
			@Override
			public Breadcrumb[] getCrumbs() {
				// The label uses the session project, while the link target uses the project field
				// set in createControl, so this expects createControl to have run first.
				String pn = SessionResource.Project().name;
				return new Breadcrumb[] {
					new Breadcrumb(Messages.get().DataView_Project + " " + pn, "project|" + project.name),
					new Breadcrumb(Messages.get().DataView_ResponseData, "data")
				};
			}
			
			@Override
			public void dispose() {
				
			}
			
			@Override
			public void createControl(final Composite parent, String args) {
				// Kept for the column header listeners, which open their dialogs on this shell.
				this.parent = parent;
				project = SessionResource.Project();
				parent.setLayout(new GridLayout(2, false));
				
				Composite toolbar = new Composite(parent, SWT.BORDER);
				GridData toolbardata = new GridData();
				toolbardata.widthHint = 200;
				toolbardata.grabExcessVerticalSpace = true;
				toolbardata.verticalAlignment = SWT.FILL;
				toolbar.setLayoutData(toolbardata);
				toolbar.setLayout(new GridLayout(1, true));
				
				order = new Button(toolbar, SWT.TOGGLE);
				order.setImage(UIPages.loadImage(parent.getDisplay(), "resources/icons/0333-sort-amount-asc.png"));
				order.setText("Order by questionnaire");
				order.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				order.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Rebuilds the columns and reloads all rows under the new ordering.
						setTableData(tableview);
					}
				});
				
				Button export = new Button(toolbar, SWT.PUSH);
				export.setImage(UIPages.loadImage(parent.getDisplay(), "resources/icons/0097-download.png"));
				export.setText(Messages.get().DataView_Button_Export);
				export.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				export.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Captured at click time, so the export keeps this ordering even if the
						// toggle changes before the download is served.
						final boolean exportorder = order.getSelection();
						
						StringBuilder url = new StringBuilder();
						DataDownloadService service = DataDownloadService.getInstance();
						// The key is "data" plus the HTTP session id, and the same string is
						// appended below as the dataid parameter of the download URL.
						service.addDownload("data" + RWT.getRequest().getSession().getId(), new DataDownloadService.DownloadCallback() {
							@Override
							public String filename() {
								return "data.csv";
							}
		
							@Override
							public void service(OutputStream os) {								
								// Runs when the browser requests the download and writes the
								// project's responses into the stream served as data.csv.
								DbHelpers.ResponseExport(project.name, os, exportorder);
							}
						});
						
						url.append(RWT.getServiceManager().getServiceHandlerUrl("downloadDataService"));
		
						JavaScriptExecutor executor = RWT.getClient().getService(JavaScriptExecutor.class);
						// Without a JavaScriptExecutor the callback stays registered, but the
						// browser is never sent to the URL.
						if (executor!=null) {
							url.append('&').append("dataid").append('=').append("data" + RWT.getRequest().getSession().getId()); 
							executor.execute("window.location.href='"+url.toString()+"'");
						}
					}
				});
				
				Button delete = new Button(toolbar, SWT.PUSH);
				delete.setText(Messages.get().DataView_Button_Delect);
				// Only the admin role gets an enabled button, and the handler checks the role
				// again before acting.
				if(!project.asRole.equals("admin"))
					delete.setEnabled(false);
				delete.setImage(UIPages.loadImage(parent.getDisplay(), "resources/icons/0270-cancel-circle.png"));
				delete.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				delete.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						if(!project.asRole.equals("admin"))
							return;
						
						boolean res = MessageDialog.openQuestion(parent.getShell(), 
								Messages.get().DataView_ErrorBox_Title, 
								Messages.get().DataView_ErrorBox_Text);
						if(res) {
							// After the drop, the item count is refreshed from ResponseCount so
							// the view matches what remains.
							DbHelpers.ResponseDropTable(project.name);
							tableview.setItemCount(DbHelpers.ResponseCount(project.name));
						}
					}
				});
				
				final ScrolledComposite scrolled = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
				GridData tablelayout = new GridData();
				tablelayout.grabExcessHorizontalSpace = true;
				tablelayout.grabExcessVerticalSpace = true;
				tablelayout.horizontalAlignment = SWT.FILL;
				tablelayout.verticalAlignment = SWT.FILL;
				scrolled.setLayoutData(tablelayout);
				scrolled.setExpandHorizontal(true);
				scrolled.setExpandVertical(true);
				
				// With VIRTUAL, items start empty and are filled by the SetData listener below.
				tableview = new Table(scrolled, SWT.BORDER | SWT.VIRTUAL);
				tableview.setHeaderVisible(true);
				tableview.setLinesVisible(true);
				scrolled.setMinSize(tableview.computeSize(SWT.DEFAULT, SWT.DEFAULT));
				
				tableview.setItemCount(DbHelpers.ResponseCount(project.name));
				// rows of the virtual table are loaded on demand
				tableview.addListener(SWT.SetData, new Listener() {
					public void handleEvent(Event event) {
						TableItem item = (TableItem)event.item;
						// indexOf is zero-based while ResponseRow receives index + 1, so the first
						// table item requests row 1 under the current cols. A null row leaves the
						// item blank.
						int index = tableview.indexOf(item);
						DbRow row = DbHelpers.ResponseRow(SessionResource.Project().name, cols, index + 1);
						if(row != null)
							item.setText(row.content);
					}
				});
				
				// Sets cols, which the SetData listener needs to fetch rows.
				setTableData(tableview);
				scrolled.setContent(tableview);
			}

			void setTableData(Table tableview) {			
				 // The toggle state is passed through, so the column list follows the chosen
				 // order.
				 cols = DbHelpers.ResponseColumns(project.name, order.getSelection());
				
				// Old columns are disposed first, so a reorder does not add a second set.
				for(TableColumn tc : tableview.getColumns())
					tc.dispose();
				
				for(final DbColumn col : cols) {
					TableColumn column = new TableColumn(tableview, SWT.NONE);
					column.setText(col.name);
					column.setWidth(100);
					column.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							// Clicking a column header opens the frequency dialog for that
							// variable of the response data.
							VariableFrequencyDialog dialog = new VariableFrequencyDialog(parent.getShell(), project.name, col.name, VariableFrequencyDialog.TYPE_RESPONSE_DATA);
							dialog.open();
						}
					});
				}
				
				// Dropping the count to zero discards items already filled under the old columns.
				// Restoring it makes the virtual table request the visible rows again through
				// SetData.
				tableview.setItemCount(0);
				tableview.redraw();
				tableview.setItemCount(DbHelpers.ResponseCount(project.name));
			}
		};
	}	
}
