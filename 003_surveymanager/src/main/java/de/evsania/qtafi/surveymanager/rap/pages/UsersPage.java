/*
 * Shows and edits the pin list of the session's current project in a virtual table, beside a
 * toolbar that exports the list as CSV, imports pins from an uploaded file, adds 100 pins, deletes
 * all pins and toggles a filter. Rows are fetched from DbHelpers one index at a time when the
 * table asks for them, so each toolbar action that changes the rows or the filter ends by
 * resetting the item count, which makes the table reload. The shared fields link the listeners: a
 * mouse-down stores the click point, the selection listener uses it to pick the cell to edit, and
 * the editor's modify listener writes each change straight back to the database. The filter
 * toggle's state is read both by the row loader and by the export.
 */
package de.evsania.qtafi.surveymanager.rap.pages;

import de.evsania.qtafi.surveymanager.auth.Account;
import de.evsania.qtafi.surveymanager.lang.Messages;
import de.evsania.qtafi.surveymanager.model.Breadcrumb;
import de.evsania.qtafi.surveymanager.model.Project;
import de.evsania.qtafi.surveymanager.rap.UIPage;
import de.evsania.qtafi.surveymanager.rap.UIPages;
import de.evsania.qtafi.surveymanager.util.DataDownloadService;
import de.evsania.qtafi.surveymanager.util.DbHelpers;
import de.evsania.qtafi.surveymanager.util.Resources;
import de.evsania.qtafi.surveymanager.util.SessionResource;
import de.evsania.qtafi.surveymanager.util.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.eclipse.rap.fileupload.DiskFileUploadReceiver;
import org.eclipse.rap.fileupload.FileDetails;
import org.eclipse.rap.fileupload.FileUploadEvent;
import org.eclipse.rap.fileupload.FileUploadHandler;
import org.eclipse.rap.fileupload.FileUploadListener;
import org.eclipse.rap.rwt.RWT;
import org.eclipse.rap.rwt.client.service.JavaScriptExecutor;
import org.eclipse.rap.rwt.service.ServerPushSession;
import org.eclipse.rap.rwt.widgets.FileUpload;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class UsersPage implements UIPage {
	private static final long serialVersionUID = 1L;

	/**
	 * Virtual table of pins, created in createControl; the toolbar listeners and the upload
	 * callback all reset its item count.
	 */
	Table tableview;
	
	/**
	 * Point of the last mouse-down in the table; the selection listener compares it with cell
	 * bounds to find which column was clicked.
	 */
	Point pt;
	
	/**
	 * Column of the cell being edited, 1 for pin or 2 for info; set by the selection listener and
	 * read by the editor's modify listener to know which value changed.
	 */
	int column_to_edit = 0;
	/**
	 * Holds the N value shown in column 0 of the edited row, not its table index, and is the key
	 * passed to DbHelpers.UserUpdate; -1 means no cell was hit.
	 */
	int row_to_edit = 0;
	
	/**
	 * Mirrors the filter toggle so the export callback, which runs later, writes the filtered or
	 * full list to match the table.
	 */
	boolean filtered = false;
	
	
	/**
	 * Returns two crumbs: the project, targeting "project|" plus the project name, then this page
	 * as "users".
	 */
	@Override
	public Breadcrumb[] getCrumbs() {
		String pn = SessionResource.Project().name;
		return new Breadcrumb[]{
				new Breadcrumb(Messages.get().Project_Title_Prefix+" "+pn,"project|"+SessionResource.Project().name),
				new Breadcrumb(Messages.get().UsersPage_Users,"users")
		};
	}

	@Override
	public void dispose() {
	}
	
	
	/**
	 * Builds the page; args is not read. The users table is created first if needed, and exists
	 * records once whether response data is there, which the row loader and the export both pass
	 * on to DbHelpers.
	 */
	@Override
	public void createControl(Composite parent, String args) {
		parent.setLayout(new GridLayout(2, false));
		
		// make sure that the users table exists
		DbHelpers.UsersEnsureTableExists(SessionResource.Project().name);
		// check if user response data is available
		final boolean exists = DbHelpers.UsersResponseExists(SessionResource.Project().name);
		
		final Subject subject = SecurityUtils.getSubject();
		// get project 
		final Project project = DbHelpers.Project(SessionResource.Project().name,(Account)subject.getPrincipal());
		
		
		// Left column: a fixed-width, full-height toolbar holding one button per action.
		Composite toolbar = new Composite(parent, SWT.BORDER);
		GridData toolbardata = new GridData();
		toolbardata.widthHint = 250;
		toolbardata.grabExcessVerticalSpace = true;
		toolbardata.verticalAlignment = GridData.FILL;
		toolbar.setLayoutData(toolbardata);
		
		toolbar.setLayout(new GridLayout(1, true));
		{{ // export pins
			Button export = new Button(toolbar, SWT.PUSH);
			export.setText(Messages.get().UsersPage_ExportPins);
			export.setImage(UIPages.loadImage(parent.getDisplay(),"resources/icons/0097-download.png"));
			export.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			export.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected( SelectionEvent e ) {
					// Registers the CSV under a key made from "users" and the HTTP session id; the
					// same key is sent below as the dataid parameter so the download service can
					// find it. The callback runs only when the browser fetches the file, so it
					// reads filtered at that moment, along with exists and whether the project
					// uses URL authentication.
					DataDownloadService.getInstance().addDownload( "users"+RWT.getRequest().getSession().getId(), new DataDownloadService.DownloadCallback() {
							@Override
							public String filename() {
								return "users.csv";
							}
							@Override
							public void service(OutputStream os) {
								DbHelpers.UsersExport(SessionResource.Project().name,os,exists,project.authenticationmode.equals("URL"), filtered);
							}
					} );
					StringBuilder url = new StringBuilder();
					url.append( RWT.getServiceManager().getServiceHandlerUrl( "downloadDataService" ) );
					JavaScriptExecutor executor = RWT.getClient().getService( JavaScriptExecutor.class );
					// Without a JavaScript executor the download is still registered but the
					// browser is never sent to fetch it.
					if( executor != null ) {
						String downloadParam = "dataid" + '=' + "users" + RWT.getRequest().getSession().getId();
						url.append( '&' ).append( downloadParam );
						executor.execute( "window.location.href='" + url.toString() + "'" );
					}
				}
			});
		}}

		// Started when an upload begins so that the table refresh posted from the upload callback
		// reaches the browser without a user request.
		final ServerPushSession pushSession = new ServerPushSession();
		
		{{ // import pins
			final FileUpload importb = new FileUpload(toolbar, SWT.PUSH);
			importb.setText(Messages.get().UsersPage_ImportPins);
			importb.setImage(UIPages.loadImage(parent.getDisplay(),"resources/icons/0098-upload.png"));
			importb.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			importb.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected( SelectionEvent e ) {
					// Push must be active before submit, since the upload finishes outside this
					// event; submit sends the chosen file to the URL of a fresh handler from
					// startUploadReceiver.
					pushSession.start();
					importb.submit( startUploadReceiver() );
				}
			});
		}}

		// create button to add 100 pins
		{{
			final Button create = new Button(toolbar, SWT.PUSH);
			create.setText(Messages.get().UsersPage_CreatePins);
			create.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			create.addSelectionListener(new SelectionAdapter() {
			     public void widgetSelected( SelectionEvent e ) {
			    	// Appends 100 new pins, then resets the item count so the virtual table asks
			    	// for the new rows.
			    	DbHelpers.UsersCreate(SessionResource.Project().name,100);
			    	tableview.setItemCount(DbHelpers.UsersCount(SessionResource.Project().name));
			     }
			});
		}}
		
		
		{{ // delete user list
			final Button delete = new Button(toolbar, SWT.PUSH);
			delete.setText(Messages.get().UsersPage_Button_Delete);
			delete.setImage(UIPages.loadImage(parent.getDisplay(),"resources/icons/0270-cancel-circle.png"));
			delete.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			delete.addSelectionListener(new SelectionAdapter() {
			     public void widgetSelected( SelectionEvent e ) {
			    	 // Removes every pin of the project; resetting the count from the database
			    	 // then drops the rows shown.
			    	 DbHelpers.UsersRemoveAll(SessionResource.Project().name);
			    	 tableview.setItemCount(DbHelpers.UsersCount(SessionResource.Project().name));
			     }
			});
		}}

		
		// filter toggle
		final Button filter = new Button(toolbar, SWT.TOGGLE);
		filter.setText(Messages.get().UsersPage_Filter);
		filter.setImage(UIPages.loadImage(parent.getDisplay(),"resources/icons/0348-filter.png"));
		filter.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		filter.addSelectionListener(new SelectionAdapter() {
		     public void widgetSelected( SelectionEvent e ) {
		    	 // filtered is updated before the count so the export sees the same state as the
		    	 // table.
		    	 filtered = filter.getSelection();
					if (filter.getSelection()) {
		    		 // Setting the count to 0 first drops every cached row, so the table fetches
		    		 // all rows again under the new filter instead of keeping old text for indices
		    		 // below the new count.
		    		 tableview.setItemCount(0);
				    	 tableview.setItemCount(DbHelpers.UsersCount(SessionResource.Project().name,filtered));
					}
					else {
		    		 tableview.setItemCount(0);
				    	 tableview.setItemCount(DbHelpers.UsersCount(SessionResource.Project().name));
					}
		     }
		});
		
		// Right column: the table inside a scrolled composite that takes all remaining space.
		ScrolledComposite scrolled = new ScrolledComposite( parent, SWT.V_SCROLL | SWT.H_SCROLL );
		GridData tablelayout = new GridData();
		tablelayout.grabExcessHorizontalSpace = true;
		tablelayout.grabExcessVerticalSpace = true;
		tablelayout.horizontalAlignment = GridData.FILL;
		tablelayout.verticalAlignment = GridData.FILL;
		scrolled.setLayoutData(tablelayout);
		scrolled.setExpandHorizontal( true );
		scrolled.setExpandVertical( true );
		
		// SWT.VIRTUAL makes rows load lazily through the SetData listener; markup is enabled for
		// the clickable URL column, which is why every text cell is escaped.
		tableview = new Table(scrolled, SWT.VIRTUAL | SWT.BORDER);
		tableview.setHeaderVisible(true);
		tableview.setLinesVisible(true);
		tableview.setData( RWT.MARKUP_ENABLED, true );
		
		scrolled.setMinSize( tableview.computeSize( SWT.DEFAULT, SWT.DEFAULT ));
		
        tableview.setItemCount(DbHelpers.UsersCount(SessionResource.Project().name));

        // One shared editor, so at most one Text control is open; the selection listener disposes
        // the previous one before opening another.
        final TableEditor editor = new TableEditor(tableview);
        editor.horizontalAlignment = SWT.LEFT;
        editor.grabHorizontal = true;
        editor.minimumWidth = 50;

        tableview.addListener(SWT.MouseDown, new Listener() {
			@Override
			public void handleEvent(Event event) {
				pt = new Point(event.x, event.y);
			}
		});

		// Loads a row when the table first needs it: the item's index is the position passed to
		// DbHelpers.Users under the current filter. The raw pin and info go into item data for the
		// editor while the cells get escaped text; a null user leaves the row blank.
		tableview.addListener(SWT.SetData, new Listener()
		{
			@Override
			public void handleEvent(Event event)
			{
				TableItem item = (TableItem)event.item;
				int index = tableview.indexOf(item);
				
				User user = DbHelpers.Users(SessionResource.Project().name,index,exists,filter.getSelection());
				
				item.setData(user);
				
				if (user != null) {
					String pin = user.pin;
					item.setData("pin", pin);
					item.setData("info", user.info);

					String url ="";
					// Only projects using URL authentication get a link, which appends the pin as
					// the query string, for example index.qml?AB12 for pin AB12.
					if (project.authenticationmode.equals("URL"))  {
						String u = escapeMarkup(Resources.HttpPath()+"/qtafi/projects/"+project.name+"/index.qml?"+user.pin);
						url = "<a href=\""+u+"\" target=\"_blank\">"+u+"</a>";
					}

					// Cell order follows the columns added at the end of createControl: N, pin,
					// info, answered, URL.
					item.setText(new String[] {Integer.toString(user.n), escapeMarkup(pin), escapeMarkup(user.info), Boolean.toString(user.answered), url});
				}
			}
		});
		
        // Opens an inline editor on a clicked pin or info cell. Columns 0 to 2 are tested against
        // the mouse-down point, since a selection event carries no column.
        tableview.addSelectionListener(new SelectionAdapter() {
		     public void widgetSelected( SelectionEvent event ) {
		    	  Control oldEditor = editor.getEditor();
		          if (oldEditor != null) oldEditor.dispose();
		          TableItem item = (TableItem) event.item;
		          if (item == null) return;
		          
		          row_to_edit = -1;
		          column_to_edit = -1;
		          for (int i = 0;i<3;i++) {
			          // Determine which cell was clicked
			          Rectangle rect = item.getBounds(i);
			          if (rect.contains(pt)) {
			            // The mouse is inside this cell
			            row_to_edit = Integer.parseInt(item.getText(0));
			            column_to_edit = i;
			          }
		          }

		          if (!(row_to_edit >= 0 && column_to_edit >= 0)) return;

		          // insert edit box only for Pin or User Info column
		          if (! (column_to_edit == 1 || column_to_edit == 2) ) return;
		             
		          final Text newEditor = new Text(tableview, SWT.NONE);
		          // The editor starts from the raw value kept in item data, not the escaped cell
		          // text, so entities like &amp; are not shown.
		          String current = (String) item.getData(column_to_edit == 1 ? "pin" : "info");
		          newEditor.setText(current != null ? current : "");
		          // Runs on every keystroke and saves each change at once. The edited value goes
		          // into item data and the cell, then the row is written with both stored values,
		          // so the column not being edited keeps its value.
		          newEditor.addModifyListener( new ModifyListener(){
					     public void modifyText( ModifyEvent me ) {
					    	 Text text = (Text) editor.getEditor();
					    	 editor.getItem().setData(column_to_edit == 1 ? "pin" : "info", text.getText());
					    	 editor.getItem().setText(column_to_edit, escapeMarkup(text.getText()));
					    	 String pin = (String) editor.getItem().getData("pin");
					    	 String info = (String) editor.getItem().getData("info");

					    	 // update data for row
					    	 DbHelpers.UserUpdate(SessionResource.Project().name,new User(row_to_edit,pin,info));
							 
					    	 // update renderer
							
							User user = DbHelpers.Users(SessionResource.Project().name,tableview.indexOf(item),exists,filter.getSelection());	
							// The row is read back from the database to refresh the N, answered
							// and URL cells, for example the link after a pin change.
							String url ="";
							if (project.authenticationmode.equals("URL"))  {
								String u = escapeMarkup(Resources.HttpPath()+"/qtafi/projects/"+project.name+"/index.qml?"+user.pin);
								url = "<a href=\""+u+"\" target=\"_blank\">"+u+"</a>";
							}

							item.setText(new String[] {Integer.toString(user.n), escapeMarkup(pin), escapeMarkup(user.info), Boolean.toString(user.answered), url});
					     }
		          });
		          // Selecting all text lets typing replace the old value.
		          newEditor.selectAll();
		          newEditor.setFocus();
		          editor.setEditor(newEditor, item, column_to_edit);
		     }
		});
		
		// Columns are added after the listeners; their order must match the text array set on each
		// row.
		scrolled.setContent(tableview);
		
		TableColumn column = new TableColumn(tableview, SWT.NONE);
		column.setText("N");
		column.setWidth(50);

		TableColumn column1 = new TableColumn(tableview, SWT.NONE);
		column1.setText(Messages.get().UsersPage_Col_Pin);
		column1.setWidth(200);

		TableColumn column2 = new TableColumn(tableview, SWT.NONE);
		column2.setText(Messages.get().UsersPage_Col_Info);
		column2.setWidth(200);

		TableColumn column3 = new TableColumn(tableview, SWT.NONE);
		column3.setText(Messages.get().UsersPage_Col_Answered);
		column3.setWidth(100);

		TableColumn column4 = new TableColumn(tableview, SWT.NONE);
		column4.setText("URL");
		column4.setWidth(300);
	}

	/**
	 * & is replaced first so the entities added by later replacements are not escaped again. For
	 * example, a<"b becomes a&lt;&quot;b. null passes through as null.
	 */
	private static String escapeMarkup(String s) {
		if (s == null) return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

     
     /**
      * Creates a disk receiver and handler for one upload and returns the URL the FileUpload posts
      * to. When the upload finishes, each stored file whose name matches an uploaded file is read
      * line by line and every valid pin is appended to the project.
      */
     private String startUploadReceiver() {
         DiskFileUploadReceiver receiver = new DiskFileUploadReceiver();
    	 FileUploadHandler uploadHandler = new FileUploadHandler(receiver);
    	 
    	 uploadHandler.addUploadListener(new FileUploadListener() {
    		 @Override
    		 public void uploadProgress(FileUploadEvent event) {
    		 }
    		 @Override
    		 public void uploadFailed(FileUploadEvent event) {
    		   System.err.println("failed");
    		 }
    		 @Override
    		 public void uploadFinished(FileUploadEvent event) {
    	 		for( FileDetails file : event.getFileDetails() ) {
    	 		  try {
    			    for( File target : receiver.getTargetFiles() ) {
    			      if( target.getName().equals( file.getFileName() ) ) {

    			    	  // With no charset given, the reader decodes with the platform default.
    			    	  BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(target.getAbsolutePath())));
    			    	  String line = null;
    			    	  int linenum = 0;
    			    	  while ((line = br.readLine()) != null) {
    			    		  /*
    			    		   * Strip all double quotes from the line
    			    		   */
    			    		  line = line.replaceAll("\"", "");
    			    		  
    			    		  // After quotes are stripped a line is split on tab, semicolon or
    			    		  // comma and only the first cell is used; for example "1234";"note"
    			    		  // becomes 1234;note and yields pin 1234. An empty line gives one
    			    		  // empty cell, which still goes to isValidPin.
    			    		  String cells[] = line.split("[\t;,]");
    			    		  // skip a header line naming the pin column
    			    		  if (cells.length > 0 && !(linenum == 0 && cells[0].trim().toLowerCase().contains("pin"))) {
    			    			  String pin = cells[0].trim(); // we need just the pin
    			    			  
    			    			  // Pins that fail DbHelpers.isValidPin are skipped without
    			    			  // notice.
    			    			  if (DbHelpers.isValidPin(pin)) {
    			    				  User us = new User(-1,pin,false);
    			    				  DbHelpers.UsersAppend(SessionResource.Project().name, us);
    			    			  }
    			    		  }
    			    		  linenum++;
    			    	  }
    			    	  br.close();
    			    	  // The table may only be touched on the UI thread, so its count is
    			    	  // refreshed through asyncExec once the file is read, and the push
    			    	  // session carries the change to the browser.
    			    	  Display.getDefault().asyncExec(new Runnable() {
    			    		      @Override
    			    		      public void run() {
    						    	 tableview.setItemCount(DbHelpers.UsersCount(SessionResource.Project().name));
    			    		      }
    			    	  });
    			      }
    			    }
    		       } catch( Exception e ) {
    			    // A failure is printed and ends only the current uploaded file; the loop still
    			    // goes on to the other files in the event.
    			    e.printStackTrace();
    		       }
    		     }
    		   }
    	 });
         return uploadHandler.getUploadUrl();
       }
     
}
