/*
 * Builds an interactive report editor with three parts: a left toolbar, a tree of the questions in
 * index.qml, and a scrolled report area. Dropping tree nodes on the report area appends one
 * ReportItem per supported question, and a Page node expands to its child questions. Each item
 * gets a button in a narrow overview column. Clicking that button opens its property dialog,
 * dropping a CV or MD question on it sets a break, and dragging it onto the toolbar removes the
 * item. Three service handlers, one set per session, render the shared reportelements list as HTML
 * preview, Word or Excel. The toolbar buttons open those handler URLs in the browser.
 * createControl must run before appendReportItem, because it creates report, overview, result and
 * scrolled.
 */
package de.evsania.qtafi.surveymanager.rap.pages;

import de.evsania.qtafi.surveymanager.lang.Messages;
import de.evsania.qtafi.surveymanager.model.Breadcrumb;
import de.evsania.qtafi.surveymanager.rap.UIPage;
import de.evsania.qtafi.surveymanager.rap.UIPages;
import de.evsania.qtafi.surveymanager.rap.composites.ClickListener;
import de.evsania.qtafi.surveymanager.rap.export.POIDocument;
import de.evsania.qtafi.surveymanager.rap.export.XLSXDocument;
import de.evsania.qtafi.surveymanager.rap.report.CVReportItem;
import de.evsania.qtafi.surveymanager.rap.report.DATEReportItem;
import de.evsania.qtafi.surveymanager.rap.report.HLReportItem;
import de.evsania.qtafi.surveymanager.rap.report.ImageReportItem;
import de.evsania.qtafi.surveymanager.rap.report.MDReportItem;
import de.evsania.qtafi.surveymanager.rap.report.MEReportItem;
import de.evsania.qtafi.surveymanager.rap.report.ORReportItem;
import de.evsania.qtafi.surveymanager.rap.report.ReportItem;
import de.evsania.qtafi.surveymanager.rap.report.TEReportItem;
import de.evsania.qtafi.surveymanager.util.SessionResource;
import de.branolix.qtafi4.model.Question;
import de.branolix.qtafi4.model.UIDInfo;
import de.branolix.qtafi4.tree.TreeNode;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.rap.rwt.RWT;
import org.eclipse.rap.rwt.client.service.JavaScriptExecutor;
import org.eclipse.rap.rwt.service.ServiceHandler;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ReportPage implements UIPage {
	private static final long serialVersionUID = 1L;
	/**
	 * Reuses EditorPage's transfer types so drag sources and drop targets on this page use the
	 * same data format; every drop listener here reads event.data as a string.
	 */
	public static Transfer[] types = EditorPage.types;
	Composite result;
	Composite overview;
	Composite report;
	ScrolledComposite scrolled;
	SashForm sashForm;
	int height = 0;
	String previewHandler;
	String exporthandler;
	String xlsxexporthandler;
	/**
	 * Report items in display order, which is also the export order; appendReportItem adds to it
	 * and removeItem removes from it, while the service handlers only read copies.
	 */
	List<ReportItem> reportelements = new Vector<ReportItem>();

	@Override
	public Breadcrumb[] getCrumbs() {
		// The second crumb's target "report" is the id ReportContribution returns, so it leads
		// back to this page.
		String pn = SessionResource.Project().name;
		return new Breadcrumb[] {
				new Breadcrumb(Messages.get().Project_Title_Prefix +  " " + pn, "project|"+SessionResource.Project().name),
				new Breadcrumb(Messages.get().ReportContribution_Title, "report")};
	}
	@Override
	public void dispose() {
		// The names are rebuilt from the current session id, so they match the ones registered in
		// createControl for that session.
		previewHandler = "preview_"+RWT.getRequest().getSession().getId();
		RWT.getServiceManager().unregisterServiceHandler(previewHandler);
		exporthandler = "export_"+RWT.getRequest().getSession().getId();
		RWT.getServiceManager().unregisterServiceHandler(exporthandler);
		xlsxexporthandler = "xlsxexport_"+RWT.getRequest().getSession().getId();
		RWT.getServiceManager().unregisterServiceHandler(xlsxexporthandler);
	}

	@Override
	public void createControl(final Composite parent, String args) {
		parent.setLayout(new GridLayout(2, false));
		// Keying the handler id on the session id gives each session its own handler, and
		// unregistering first replaces one left by an earlier createControl in the same session.
		previewHandler = "preview_"+RWT.getRequest().getSession().getId();
		RWT.getServiceManager().unregisterServiceHandler(previewHandler);
		RWT.getServiceManager().registerServiceHandler( previewHandler, new ServiceHandler() {
			public void service(HttpServletRequest request,
                                HttpServletResponse response) throws IOException, ServletException
            {
				// The encoding must be set before getWriter, or the writer would use the
				// container's default charset.
				response.setCharacterEncoding("utf-8");
				Writer wr = response.getWriter();
				wr.append("<html><head>");
					wr.append("<title>Report preview</title>");
					wr.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"></meta>");
					
					// These libraries are loaded so that the HTML returned by each item's getHtml
					// can use them.
					wr.append("<script type=\"text/javascript\" src=\"rwt-resources/resources/jquery.js\" ></script>");
					wr.append("<script type=\"text/javascript\" src=\"rwt-resources/resources/d3.min.js\" ></script>");
					wr.append("<script type=\"text/javascript\" src=\"rwt-resources/resources/c3.min.js\" ></script>");
					wr.append("<link type=\"text/css\" href=\"rwt-resources/resources/c3.css\" rel=\"stylesheet\"></link>");
					wr.append("<link type=\"text/css\" href=\"rwt-resources/resources/css/bootstrap.css\" rel=\"stylesheet\"></link>");
				wr.append("</head><body>");
				wr.append("<div class=\"container\" style=\"width:740px;\" >");
				StringBuffer result = new StringBuffer();
				// Iterating over a copy keeps the loop unaffected by items added or removed on the
				// UI thread while this request is running.
				for(ReportItem item: new Vector<ReportItem>(reportelements)) {
					result.append(item.getHtml());
				}
				wr.append(result.toString());
				wr.append("</div>");
				wr.append("</body></html>");
				wr.flush();
				wr.close();
            }
		});
		
		exporthandler = "export_"+RWT.getRequest().getSession().getId();
		RWT.getServiceManager().unregisterServiceHandler(exporthandler);
		RWT.getServiceManager().registerServiceHandler( exporthandler, new ServiceHandler() {
			public void service(HttpServletRequest request,
                                HttpServletResponse response) throws IOException, ServletException
            {
				// The content type and attachment headers go out before the body, so the browser
				// saves the result as report.docx instead of showing it.
				response.setContentType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
				response.setHeader("Content-Disposition", "attachment; filename=\"report.docx\"");
				// Each item writes its own content into the document, in list order.
				POIDocument doc = new POIDocument();
				for(ReportItem item: new Vector<ReportItem>(reportelements)) {
					item.toDocument(doc);
				}
				doc.write(response.getOutputStream());
            }
		});
		
		xlsxexporthandler = "xlsxexport_"+RWT.getRequest().getSession().getId();
		RWT.getServiceManager().unregisterServiceHandler(xlsxexporthandler);
		RWT.getServiceManager().registerServiceHandler( xlsxexporthandler, new ServiceHandler() {
			public void service(HttpServletRequest request,
                                HttpServletResponse response) throws IOException, ServletException
            {
				response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
				response.setHeader("Content-Disposition", "attachment; filename=\"report.xlsx\"");
				// Same flow as the Word export, but each item writes into an XLSX workbook.
				XLSXDocument doc = new XLSXDocument();
				for(ReportItem item: new Vector<ReportItem>(reportelements)) {
					item.toDocument(doc);
				}
				doc.write(response.getOutputStream());
            }
		});
		
		// A fixed column 200 px wide that fills the page height; besides the buttons it serves as
		// the drop zone for removing items.
		Composite toolbar = new Composite(parent, SWT.BORDER);
		GridData toolbardata = new GridData();
		toolbardata.widthHint = 200;
		toolbardata.grabExcessVerticalSpace = true;
		toolbardata.verticalAlignment = SWT.FILL;
		toolbar.setLayoutData(toolbardata);
		toolbar.setLayout(new GridLayout(1, true));
		
		Button export = new Button(toolbar, SWT.PUSH);
		export.setImage(UIPages.loadImage(parent.getDisplay(), "resources/icons/0097-download.png"));
		export.setText(Messages.get().ReportPage_Export + " Word");
		export.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		export.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
					// If the client has no JavaScriptExecutor the click does nothing; otherwise
					// window.open requests the handler URL, which streams the file as a download.
					JavaScriptExecutor executor = RWT.getClient().getService( JavaScriptExecutor.class );
					String url = RWT.getServiceManager().getServiceHandlerUrl(exporthandler);
					if( executor != null ) {
						executor.execute("window.open('"+url+"');");
					}
			};
		});
		Button exportxlsx = new Button(toolbar, SWT.PUSH);
		exportxlsx.setImage(UIPages.loadImage(parent.getDisplay(), "resources/icons/0097-download.png"));
		exportxlsx.setText(Messages.get().ReportPage_Export + " Excel");
		exportxlsx.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		exportxlsx.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
					JavaScriptExecutor executor = RWT.getClient().getService( JavaScriptExecutor.class );
					String url = RWT.getServiceManager().getServiceHandlerUrl(xlsxexporthandler);
					if( executor != null ) {
						executor.execute("window.open('"+url+"');");
					}
			};
		});
		Button printable = new Button(toolbar, SWT.PUSH);
		printable.setImage(UIPages.loadImage(parent.getDisplay(), "resources/icons/0085-printer.png"));
		printable.setText(Messages.get().ReportPage_Printable);
		printable.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		printable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
					JavaScriptExecutor executor = RWT.getClient().getService( JavaScriptExecutor.class );
					String url = RWT.getServiceManager().getServiceHandlerUrl(previewHandler);
					if( executor != null ) {
						executor.execute("window.open('"+url+"');");
					}
			};
		});
		
		// Only payloads starting with "reportdrag", which come from overview buttons, are acted on
		// here; drops from the question tree are ignored.
		DropTarget dt = new DropTarget(toolbar, DND.DROP_COPY| DND.DROP_MOVE);
		dt.setTransfer(types);
		dt.addDropListener(new DropTargetAdapter() {
			public void dragEnter(DropTargetEvent event) {
				event.feedback = DND.FEEDBACK_SELECT;
			}
			public void dragOver(DropTargetEvent event) {
				event.feedback = DND.FEEDBACK_SELECT;
			}
			public void drop(DropTargetEvent event) {
				if(event.data.toString().startsWith("reportdrag")) {
					//remove
					final String rem = event.data.toString();
					// The removal is queued on the UI thread to run after the drop handler
					// returns. It then re-lays out the content and resets the minimum size so the
					// scroll range shrinks.
					parent.getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							removeItem( rem );
							scrolled.layout(true,true);
							scrolled.setMinSize(result.computeSize(SWT.DEFAULT, SWT.DEFAULT));
						}
					});
				}
			};
		});
		
		
		sashForm = new SashForm(parent, SWT.BORDER);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		sashForm.setLayout(new GridLayout(1, true));
		QuestionTree tree = new QuestionTree(sashForm, SWT.NONE);
		// rootnode is kept because the report drop listener looks up page nodes under it to expand
		// them.
		TreeNode rootnode = SessionResource.QuestionDB("index.qml").questionnaireInfo();
		tree.setItems( rootnode );
		
		scrolled = new ScrolledComposite(sashForm, SWT.H_SCROLL | SWT.V_SCROLL);
		scrolled.setLayoutData(new GridData(GridData.FILL_BOTH));

		// A two-column grid with no margins or spacing: the overview buttons on the left and the
		// report items on the right.
		result = new Composite(scrolled, SWT.NONE);
		GridLayout grid = new GridLayout(2, false);
		grid.horizontalSpacing = 0;
		grid.marginLeft = 0;
		grid.marginTop = 0;
		grid.marginBottom = 0;
		grid.marginRight = 0;
		result.setLayout( grid );
	
		
		overview = new Composite(result, SWT.NONE);
		GridLayout grid1 = new GridLayout(1, true);
		grid1.horizontalSpacing = 0;
		grid1.marginLeft = 0;
		grid1.marginTop = 0;
		grid1.marginBottom = 0;
		grid1.marginRight = 0;
		overview.setLayout( grid1 );
		
		GridData overviewdata = new GridData();
		// The overview column is 50 px wide; its buttons are stretched vertically to the heights
		// of their items.
		overviewdata.widthHint = 50;
		overviewdata.grabExcessVerticalSpace = true;
		overviewdata.verticalAlignment = SWT.FILL;
		overview.setLayoutData(overviewdata);

		report = new Composite(result, SWT.NONE);
		// The custom variant lets the theme style the report area separately.
		report.setData(RWT.CUSTOM_VARIANT, "report-composite");
		GridLayout grid2 = new GridLayout(1, true);
		grid2.horizontalSpacing = 0;
		grid2.marginLeft = 0;
		grid2.marginTop = 0;
		grid2.marginBottom = 0;
		grid2.marginRight = 0;
		report.setLayout( grid2 );
		
		GridData reportdata = new GridData();
		reportdata.grabExcessHorizontalSpace = true;
		reportdata.horizontalAlignment = SWT.FILL;
		reportdata.grabExcessVerticalSpace = true;
		reportdata.verticalAlignment = SWT.FILL;
		report.setLayoutData(reportdata);

		DropTarget target = new DropTarget(result, DND.DROP_COPY| DND.DROP_MOVE);
		target.setTransfer(types);
		target.addDropListener(new DropTargetAdapter() {
			public void dragEnter(DropTargetEvent event) {
				event.feedback = DND.FEEDBACK_SELECT;
			}
			public void dragOver(DropTargetEvent event) {
				event.feedback = DND.FEEDBACK_SELECT;
			}
			public void drop(DropTargetEvent event) {
				// Overview buttons also drag "reportdrag-…" payloads, so dropping one here must
				// not be taken for a question uid.
				if(event.data.toString().startsWith("reportdrag")) {
					return;
				}
				String uid = event.data.toString();
				// Several nodes come as one string joined by "@@", e.g. "a@@b" splits into "a" and
				// "b". Each uid is resolved on its own, and uids unknown to the database are
				// skipped.
				if(uid.contains("@@")) {
					String [] uids = uid.split("@@");
					for(String qid: uids) {
						Question q = SessionResource.QuestionDB("index.qml").get( new UIDInfo( qid ));
						if(q == null) continue;
						if(q.type.equals( "Page" )) {
							if(q.type.equals( "Page" )) {
								// A Page adds its child questions in tree order instead of itself;
								// children with unsupported types are dropped by appendReportItem.
								TreeNode pagenode = SessionResource.QuestionDB("index.qml").getTreeNode(rootnode, qid);
								for(TreeNode n: pagenode.children) {
									Question qq = SessionResource.QuestionDB("index.qml").get( new UIDInfo( n.uid ));
									appendReportItem( qq );
								}
							}
						} else {
							appendReportItem( q );
						}
					}
					return;
				}
				// A single uid follows the same rules: an unknown uid adds nothing, and a Page
				// expands to its children.
				Question q = SessionResource.QuestionDB("index.qml").get( new UIDInfo( uid ));
				if(q == null) return;
				if(q.type.equals( "Page" )) {
					TreeNode pagenode = SessionResource.QuestionDB("index.qml").getTreeNode(rootnode, uid);
					for(TreeNode n: pagenode.children) {
						Question qq = SessionResource.QuestionDB("index.qml").get( new UIDInfo( n.uid ));
						appendReportItem( qq );
					}
					return;
				} else {
					appendReportItem( q );
				}
			};
		});

		// With expand on, the content fills the viewport, and scrollbars appear only when it is
		// larger than the min size set below.
		scrolled.setExpandHorizontal(true);
		scrolled.setExpandVertical(true);
		scrolled.setAlwaysShowScrollBars(true);
		scrolled.setContent(result);

		// The tree takes one quarter of the sash width and the report area three quarters.
		sashForm.setWeights(new int[]{1, 3});
		
		scrolled.setMinSize(result.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	/**
	 * Copies the settings of config to every item of exactly the same concrete class, including
	 * config itself if it is in the list. For each match, config.onOk is called, then break,
	 * options and type are assigned, and the item is rebuilt. Its overview button height is then
	 * set to the new item height so the two columns stay aligned.
	 */
	public void applyToAll(ReportItem config) {
		for(ReportItem item : reportelements) {
			if(config.getClass().getName().equals(item.getClass().getName())) {
				config.onOk();
				item.setBreak(config.breakElement);
				item.options = config.options;
				item.type = config.type;
				item.build();
				GridData layoutdata = new GridData();
				layoutdata.grabExcessHorizontalSpace = true;
				layoutdata.horizontalAlignment = SWT.FILL;
				layoutdata.heightHint = item.height;
				item.configbutton.setLayoutData( layoutdata );
			}
		}
		scrolled.layout(true,true);
		scrolled.setMinSize(result.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}
	

	
	/**
	 * Maps the question type to a report item class; any type other than the eight listed adds
	 * nothing. The item goes into report and its button into overview at the same position, so the
	 * two columns stay in step row by row.
	 */
	void appendReportItem(Question question) {
		final ReportItem item;
		if(question.type.equals( "CV" )) {
			item = new CVReportItem(report, SWT.NONE, question);
		} else if(question.type.equals( "MD" )) {
			item = new MDReportItem(report, SWT.NONE, question);
		} else if(question.type.equals( "HL" )) {
			item = new HLReportItem(report, SWT.NONE, question);
		} else if(question.type.equals( "OR" )) {
			item = new ORReportItem(report, SWT.NONE, question);
		} else if(question.type.equals( "IMAGE" )) {
			item = new ImageReportItem(report, SWT.NONE, question);
		} else if(question.type.equals( "TE" )) {
			item = new TEReportItem(report, SWT.NONE, question);
		} else if(question.type.equals( "ME" )) {
			item = new MEReportItem(report, SWT.NONE, question);
		} else if(question.type.equals( "DATE" )) {
			item = new DATEReportItem(report, SWT.NONE, question);
		} else
			item = null;
		
		if(item == null) return;
		
		// build runs before the button is sized, because the button's heightHint comes from
		// item.height.
		item.build();
		reportelements.add(item);
		
		final Button button = new Button(overview, SWT.PUSH);
		// Storing the button on the item lets applyToAll resize it later.
		item.configbutton = button;
		
		// A double-click on the item does the same as clicking its overview button: open the
		// dialog and, on OK, rebuild and resize.
		item.addClickListener(new ClickListener(){

			@Override
			public void singleclick(String id) {
				
			}

			@Override
			public void dblclick(String id) {
				ReportPropertyDialog rpd = new ReportPropertyDialog(result.getShell(), item);
				rpd.reportpage = ReportPage.this;
				int res = rpd.open();
				if(res == Dialog.OK) {
					item.build();
					GridData layoutdata = new GridData();
					layoutdata.grabExcessHorizontalSpace = true;
					layoutdata.horizontalAlignment = SWT.FILL;
					layoutdata.heightHint = item.height;
					button.setLayoutData( layoutdata );
					
					scrolled.layout(true,true);
					scrolled.setMinSize(result.computeSize(SWT.DEFAULT, SWT.DEFAULT));
				}
			}});
		
		GridData layoutdata = new GridData();
		layoutdata.grabExcessHorizontalSpace = true;
		layoutdata.horizontalAlignment = SWT.FILL;
		// The first sizing uses item.height - 2, while every later rebuild (dialog, break drop,
		// applyToAll) uses item.height.
		layoutdata.heightHint = item.height - 2;
		button.setLayoutData( layoutdata );
		// The plain data holds the item for removeItem, and the "uid" key holds the tag
		// removeItem(String) matches against; e.g. question uid "q7" gives "reportdrag-q7".
		button.setData(item);
		
		button.setData("uid", "reportdrag-"+question.uid);
		// Dragging the button carries the same tag, so the toolbar target removes it, and the
		// result and break targets ignore it.
		draggable(button, "reportdrag-"+question.uid);
		
		button.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent event) {
				ReportPropertyDialog rpd = new ReportPropertyDialog(result.getShell(), item);
				rpd.reportpage = ReportPage.this;
				int res = rpd.open();
				
				if(res == Dialog.OK) {
					item.build();
					GridData layoutdata = new GridData();
					layoutdata.grabExcessHorizontalSpace = true;
					layoutdata.horizontalAlignment = SWT.FILL;
					layoutdata.heightHint = item.height;
					button.setLayoutData( layoutdata );
					
					scrolled.layout(true,true);
					scrolled.setMinSize(result.computeSize(SWT.DEFAULT, SWT.DEFAULT));
				}
			};
		});
		
		// Dropping a tree question on an item's button sets that question as the item's break.
		// Only CV and MD questions qualify; unknown uids and other types are ignored.
		DropTarget breaktarget = new DropTarget(button, DND.DROP_COPY| DND.DROP_MOVE | DND.DROP_LINK);
		breaktarget.setTransfer(types);
		breaktarget.addDropListener(new DropTargetAdapter() {
			public void dragEnter(DropTargetEvent event) {
				event.feedback = DND.FEEDBACK_SELECT;
			}
			public void dragOver(DropTargetEvent event) {
				event.feedback = DND.FEEDBACK_SELECT;
			}
			public void drop(DropTargetEvent event) {
				if(event.data.toString().startsWith("reportdrag")) {
					return;
				}
				String uid = event.data.toString();
				Question q = SessionResource.QuestionDB("index.qml").get( new UIDInfo( uid ));
				
				if(q != null && (q.type.equals( "CV" ) || q.type.equals( "MD" ))) {
					item.setBreak(q);
					item.build();
					GridData layoutdata = new GridData();
					layoutdata.grabExcessHorizontalSpace = true;
					layoutdata.horizontalAlignment = SWT.FILL;
					layoutdata.heightHint = item.height;
					button.setLayoutData( layoutdata );
					
					scrolled.layout(true,true);
					scrolled.setMinSize(result.computeSize(SWT.DEFAULT, SWT.DEFAULT));
				}
			};
		});
		
		// After each append, the content is re-laid out and the scroll range is recomputed so the
		// new item can be reached.
		scrolled.layout(true,true);
		scrolled.setMinSize(result.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}
	/**
	 * Turns c into a drag source whose payload is always eventContext, whatever is under the
	 * pointer.
	 */
	void draggable(Control c, final String eventContext) {
		DragSource ds = new DragSource(c, DND.DROP_COPY| DND.DROP_MOVE | DND.DROP_LINK );
		ds.setTransfer(types);
		ds.addDragListener(new DragSourceListener() {
			public void dragStart(DragSourceEvent event) {
				event.doit = true;
			}
			public void dragSetData(DragSourceEvent event) {
				event.data = eventContext;
			}
			public void dragFinished(DragSourceEvent event) { }
		});
    }
	/**
	 * The button's data is its report item; both are disposed and the item leaves the list, so it
	 * no longer appears in the exports.
	 */
	protected void removeItem( Button button ) {
		Control report = (Control) button.getData();
		report.dispose();
		button.dispose();
		reportelements.remove(report);
	}
	/**
	 * Scans the overview buttons for a matching "uid" tag, which appendReportItem sets on each
	 * one. If a question was added twice, both buttons share the tag and only the later one is
	 * removed, since the last match wins.
	 */
	protected void removeItem( String uid ) {
		Control toDispose = null;
		for(Control cc: overview.getChildren()) {
			if(cc.getData( "uid" ).equals( uid )) 
				toDispose = cc;
		}
		if(toDispose != null) {
			Control reportItem = (Control) toDispose.getData();
			toDispose.dispose();
			reportItem.dispose();
			reportelements.remove(reportItem);
		}
	}
}
