/*
 * Builds the "log" page, which shows one project's log data: a toolbar on the left with export and
 * drop buttons, and a virtual table on the right that loads each row from DbHelpers only when it
 * is displayed. Each createPage call returns a fresh page whose project, tableview and count
 * fields are set in createControl, so createControl must run before getCrumbs, which dereferences
 * project. Export registers a callback with DataDownloadService under a per-session key and then
 * points the browser at the download handler with that key. The CSV is written later, when the
 * browser requests it. Clicking a column header opens a VariableFrequencyDialog for that column.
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

public class LogPageContribution implements UIPageContribution {
	private static final long serialVersionUID = 1L;

  public LogPageContribution() {
  }

  @Override
  public String getId() {
    return "log";
  }

  @Override
  public String getTitle() {
    return Messages.get().Log_Log;
  }

  @Override
	public String getIdentifier() { return "log"; }

	@Override
	public UIPage createPage() {
 
		return new UIPage () {
			private static final long serialVersionUID = 1L;
			Project project;
			Table tableview;
			// Stays -1 until createControl stores the log count. A negative value makes the table
			// show zero rows, both at creation and after a drop; otherwise the count is queried
			// again.
			int count = -1;
			
			@Override
			public Breadcrumb[] getCrumbs() {
				// The first crumb targets "project|" plus the project name; the second uses "log",
				// the same id getId returns.
				return new Breadcrumb[] {
						new Breadcrumb(Messages.get().Project_Title_Prefix+" "+project.name, "project|"+project.name),
						new Breadcrumb(Messages.get().Log_LogData, "log")
				};
			}
			
			@Override
			public void dispose() {}

			@Override
			public void createControl(final Composite parent, String args) {

				project = SessionResource.Project();
				this.count = DbHelpers.LogCount(project.name);
						
				// Two columns, filled in creation order: the toolbar first, then the scrolled
				// table.
				parent.setLayout(new GridLayout(2, false));
				
				// add a pannel with buttons (download data, drop data permanently)
				Composite toolbar = new Composite(parent, SWT.BORDER);
				GridData toolbardata = new GridData();
				toolbardata.widthHint = 200;
				toolbardata.grabExcessVerticalSpace = true;
				toolbardata.verticalAlignment = SWT.FILL;
				toolbar.setLayoutData(toolbardata);
				toolbar.setLayout(new GridLayout(1, true));
				
				// download button
				Button export = new Button(toolbar, SWT.PUSH);
				export.setImage(UIPages.loadImage(parent.getDisplay(), "resources/icons/0097-download.png"));
				export.setText(Messages.get().Log_Export);
				export.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				export.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						StringBuilder url = new StringBuilder();
						// The key joins "logdata" with the HTTP session id, so every export click
						// in one session registers under the same key, which is appended as dataid
						// below.
						DataDownloadService.getInstance().addDownload("logdata" + RWT.getRequest().getSession().getId(), new DataDownloadService.DownloadCallback() {
							@Override
							public String filename() {
								return "logdata.csv";
							}

							@Override
							public void service(OutputStream os) {
								// Runs only when the download handler serves the request, and
								// writes the CSV for the project captured by this page into the
								// response stream.
								DbHelpers.LogExport(project.name, os);
							}
						});
						url.append(RWT.getServiceManager().getServiceHandlerUrl( "downloadDataService" ));
				    JavaScriptExecutor executor
		          = RWT.getClient().getService( JavaScriptExecutor.class );
				
		        // Without a JavaScriptExecutor the browser is never redirected, although the
		        // callback has already been registered.
		        if( executor != null ) {
		          // getServiceHandlerUrl returns a URL that already has a query part, so the key
		          // is added with '&'. It must match the key passed to addDownload above.
		          url.append( '&' ).append( "dataid" ).append( '=' ).append("logdata" + RWT.getRequest().getSession().getId());
		          executor.execute( "window.location.href='" + url.toString() + "'" );
		        }
					}
				});
				
				// drop button
				Button delete = new Button(toolbar, SWT.PUSH);
				delete.setText(Messages.get().Log_Delete);
				// Non-admin roles get a disabled button; the listener checks the role again before
				// dropping anything.
				if(!project.asRole.equals("admin")){
					delete.setEnabled(false);
				}
				delete.setImage(UIPages.loadImage(parent.getDisplay(), "resources/icons/0270-cancel-circle.png"));
				delete.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				delete.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						if(!project.asRole.equals("admin")){
							return;
						}
						// After the drop the item count is refreshed the same way as at creation,
						// so the table shows whatever rows remain.
						DbHelpers.LogDropTable(project.name);
						if(count < 0) {
							tableview.setItemCount(0);							
						} else {
							tableview.setItemCount(DbHelpers.LogCount(project.name));
						}
					}
				});
				
				/*************/
				// add a table view with data preview
				/*************/
			
				final ScrolledComposite scrolled = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
				GridData tablelayout = new GridData();
				tablelayout.grabExcessHorizontalSpace = true;
				tablelayout.grabExcessVerticalSpace = true;
				tablelayout.horizontalAlignment = SWT.FILL;
				tablelayout.verticalAlignment = SWT.FILL;
				scrolled.setLayoutData(tablelayout);
				scrolled.setExpandHorizontal(true);
				scrolled.setExpandVertical(true);

				// SWT.VIRTUAL creates items empty and fires SetData only for items that become
				// visible, so only the rows shown are fetched.
				tableview = new Table(scrolled, SWT.VIRTUAL | SWT.BORDER);
				tableview.setHeaderVisible(true);
				tableview.setLinesVisible(true);
				
				scrolled.setMinSize(tableview.computeSize(SWT.DEFAULT, SWT.DEFAULT));
				
				// fill table with content				
				if(count < 0) {
					tableview.setItemCount(0);							
				} else {
					tableview.setItemCount(DbHelpers.LogCount(project.name));
				}
				
				tableview.addListener (SWT.SetData, new Listener () {
					public void handleEvent (Event event) {
						TableItem item = (TableItem) event.item;
						// The table index is zero-based and LogRow is called with index+1, so item
						// 0 asks for row 1. The project is read from the session at event time,
						// not from the field.
						int index = tableview.indexOf(item);
						DbRow row = DbHelpers.LogRow(SessionResource.Project().name, index+1);
						// A null row leaves the item blank; otherwise row.content fills the
						// columns by position.
						if(row != null) {							
							item.setText(row.content);
						}
					}
				});
				
				
				scrolled.setContent(tableview);
				
				// One column per DbColumn, in list order, each 100 pixels wide, so the column
				// order must match the order of values in row.content.
				List<DbColumn> cols = DbHelpers.LogColumns(project.name);
				
				for(final DbColumn col : cols) {
					TableColumn column = new TableColumn(tableview, SWT.NONE);
					column.setText(col.name);
					column.setWidth(100);
					
					// add Listener for Columns to show variable frequency
					column.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							// Opens the frequency dialog for this column's name with
							// TYPE_LOG_DATA, using the page's project.
							VariableFrequencyDialog dialog = new VariableFrequencyDialog(parent.getShell(), project.name, col.name, VariableFrequencyDialog.TYPE_LOG_DATA);
							dialog.open();
						}
					});
					
				}
				
			}};
	}
}
