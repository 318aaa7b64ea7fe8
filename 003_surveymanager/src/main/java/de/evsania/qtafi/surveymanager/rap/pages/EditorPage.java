/*
 * A questionnaire editor page for a RAP web UI, built as three side-by-side panes. The left pane
 * holds action buttons and a palette tree of new question types, library entries and a trash item.
 * The middle pane is a tree of the questionnaire's pages and questions, and the right pane is an
 * HTML preview produced by an XSLT transform. Drag and drop between the trees carries plain
 * strings: "newQuestion_<type>", "importQuestion_<id>" or a question uid. Each drop handler
 * changes the QuestionDB for fileName, reloads root from questionnaireInfo() and then refreshes
 * the tree and the preview. createControl must run first: it sets fileName, parent and project,
 * and it registers the per-session preview service handler that dispose removes.
 */
package de.evsania.qtafi.surveymanager.rap.pages;

import de.evsania.qtafi.surveymanager.auth.Account;
import de.evsania.qtafi.surveymanager.dnd.CustomTextTransfer;
import de.evsania.qtafi.surveymanager.lang.Messages;
import de.evsania.qtafi.surveymanager.model.Breadcrumb;
import de.evsania.qtafi.surveymanager.model.LibQuestion;
import de.evsania.qtafi.surveymanager.model.Project;
import de.evsania.qtafi.surveymanager.rap.UIPage;
import de.evsania.qtafi.surveymanager.rap.UIPages;
import de.evsania.qtafi.surveymanager.rap.composites.ClickListener;
import de.evsania.qtafi.surveymanager.rap.composites.EditorHTMLComposite;
import de.evsania.qtafi.surveymanager.util.DataDownloadService;
import de.evsania.qtafi.surveymanager.util.DbHelpers;
import de.evsania.qtafi.surveymanager.util.LibraryUtils;
import de.evsania.qtafi.surveymanager.util.Resources;
import de.evsania.qtafi.surveymanager.util.SessionResource;
import de.branolix.qtafi4.db.QuestionDB;
import de.branolix.qtafi4.model.Question;
import de.branolix.qtafi4.model.QuestionnaireOptions;
import de.branolix.qtafi4.model.UIDInfo;
import de.branolix.qtafi4.tree.PageNode;
import de.branolix.qtafi4.tree.QuestionNode;
import de.branolix.qtafi4.tree.TreeNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.shiro.SecurityUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.rap.fileupload.DiskFileUploadReceiver;
import org.eclipse.rap.fileupload.FileDetails;
import org.eclipse.rap.fileupload.FileUploadEvent;
import org.eclipse.rap.fileupload.FileUploadHandler;
import org.eclipse.rap.fileupload.FileUploadListener;
import org.eclipse.rap.rwt.RWT;
import org.eclipse.rap.rwt.client.service.JavaScriptExecutor;
import org.eclipse.rap.rwt.service.ServerPushSession;
import org.eclipse.rap.rwt.service.ServiceHandler;
import org.eclipse.rap.rwt.widgets.FileUpload;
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
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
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
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class EditorPage implements UIPage {

	private static final long serialVersionUID = 1L;
	/**
	 * Session project, set in createControl. It supplies the resource paths, the role checks in
	 * maySaveChange and the import button's enable rule.
	 */
	Project project;
	private EditorHTMLComposite html;
	/**
	 * Snapshot of the questionnaire tree taken from questionnaireInfo(). Every DB change must
	 * reload it, because getTreeNode(root, uid) and update() read this snapshot rather than the
	 * DB.
	 */
	private TreeNode root;
	private QuestionTree questionnaire;
	private Composite parent;
	private Tree tools;
	/**
	 * Palette items whose data strings "library" and "trash" are matched by the palette's drop
	 * handler; libraryNode's children are rebuilt by updateLibrary.
	 */
	TreeItem libraryNode;
	TreeItem dropNode;
	private String fileName;

	/**
	 * True while the project is online. Every mutating handler returns early on it, and
	 * editQuestion still opens the dialog but saves nothing.
	 */
	boolean readonly = false;

	/**
	 * Service handler id "preview_" plus the HTTP session id, so all editor pages of one session
	 * share a single preview handler.
	 */
	String previewHandler;

	/**
	 * Pairs a question type code with its localized palette label. The code becomes the suffix of
	 * the "newQuestion_" drag string, and the drop handler recovers it as element 1 after
	 * splitting on "_", so a code must not contain "_".
	 */
	static class NewQuestionNode {
		public final String label;
		public final String type;
		public NewQuestionNode(String type, String label) {
			this.type = type;
			this.label = label;
		}
	}

	/**
	 * The single transfer type shared by every drag source and drop target here, so only
	 * CustomTextTransfer string data moves between the trees.
	 */
	public static Transfer[] types = new Transfer[] { CustomTextTransfer.getInstance() };

	/**
	 * Basic question types, listed in the order they appear under the palette's "questions" node.
	 */
	private NewQuestionNode[] question_types = new NewQuestionNode[] {
			new NewQuestionNode("HL", Messages.get().Editor_Questions_HL_long),
			new NewQuestionNode("CV", Messages.get().Editor_Questions_CV_long),
			new NewQuestionNode("MD", Messages.get().Editor_Questions_MD_long),
			new NewQuestionNode("OR", Messages.get().Editor_Questions_OR_long),
			new NewQuestionNode("TE", Messages.get().Editor_Questions_TE_long),
			new NewQuestionNode("ME", Messages.get().Editor_Questions_ME_long),
			new NewQuestionNode("DATE", Messages.get().Editor_AdvancedQuestions_DATE_long)
	};

	/**
	 * Advanced component types. For example, "NavigationButton" becomes drag data
	 * "newQuestion_NavigationButton", which splits back into the type "NavigationButton".
	 */
	private NewQuestionNode[] advanced_types = new NewQuestionNode[] {
			new NewQuestionNode("IMAGE", Messages.get().Editor_AdvancedQuestions_IMG_long),
			new NewQuestionNode("NavigationButton", Messages.get().Editor_AdvancedQuestions_Nav_long),
			new NewQuestionNode("ProgressBar", Messages.get().Editor_AdvancedQuestions_Prog_long),
			new NewQuestionNode("LOGIN", Messages.get().Editor_AdvancedQuestions_Log_long),
			new NewQuestionNode("XHTML", Messages.get().Editor_AdvancedQuestions_HTML_long),
			new NewQuestionNode("RAW", Messages.get().Editor_AdvancedQuestions_RAW_long),
			new NewQuestionNode("LANG", Messages.get().Editor_AdvancedQuestions_LANG_long)
	};

	/**
	 * Builds a project crumb and an editor crumb. The second string of each is "kind|argument",
	 * and the project is read from the session, not from the project field.
	 */
	@Override
	public Breadcrumb[] getCrumbs() {
		String pn = SessionResource.Project().name;
		return new Breadcrumb[] {
				new Breadcrumb(Messages.get().Account_ProjectLinkPrefix + " " + pn,"project|"+SessionResource.Project().name),
				new Breadcrumb(Messages.get().Editor_Title + " " + fileName,"editor|"+fileName)
		};
	}

	/**
	 * Removes the session's preview handler, whose closure reads this page's fileName and project.
	 */
	@Override
	public void dispose() {
		RWT.getServiceManager().unregisterServiceHandler(previewHandler);
	}

	@Override
	public void createControl(Composite parent, String args) {
		this.fileName = args;
		this.parent = parent;
		this.parent.setData(
				RWT.CUSTOM_VARIANT,
				"bg-light"
				);
		// Unregistering before registering lets a reopened editor in the same session register
		// again under the same id. The newest page's closure then serves the preview.
		previewHandler = "preview_"+RWT.getRequest().getSession().getId();
		RWT.getServiceManager().unregisterServiceHandler(previewHandler);
		RWT.getServiceManager().registerServiceHandler(previewHandler, new ServiceHandler() {
			// Serves a standalone preview page. The options are read on each request, so the dir
			// attribute and the stylesheet choice follow the latest saved options.
			public void service(HttpServletRequest request,HttpServletResponse response) throws IOException, ServletException {
				QuestionnaireOptions options = SessionResource.QuestionDB(fileName).getOptions();
				response.setCharacterEncoding("utf-8");
				Writer wr = response.getWriter();
				wr.append("<html dir=\""+escapeAttribute(String.valueOf(options.pagedir))+"\"><head>");
				wr.append("<title>Questionnaire preview</title>");
				wr.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"></meta>");
				wr.append("<script type=\"text/javascript\" src=\"rwt-resources/resources/jquery.js\" ></script>");
				wr.append("<script type=\"text/javascript\" src=\"rwt-resources/resources/bootstrap.js\" ></script>");
				wr.append("<script type=\"text/javascript\" src=\"rwt-resources/resources/bootstrap-datepicker.js\" ></script>");
				if (options.pagedir.equals("rtl")) {
					wr.append("<link type=\"text/css\" href=\"rwt-resources/resources/css/bootstrap.css\" rel=\"stylesheet\"></link>");
				} else {
					wr.append("<link type=\"text/css\" href=\"rwt-resources/resources/css/bootstrap.css\" rel=\"stylesheet\"></link>");
				}
				wr.append("<link type=\"text/css\" href=\"rwt-resources/resources/css/bootstrap-datepicker.css\" rel=\"stylesheet\"></link>");
				// The project's style.css, if the file exists, is copied line by line into an
				// inline style block.
				File f = Resources.ProjectResource(project.name,"style.css");
				if (f.exists()) {
					wr.append("<style type=\"text/css\">\n");
					BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
					String line = null;
					while ( (line=reader.readLine())!=null ) {
						wr.append(line+"\n");
					}
					reader.close();
					wr.append("</style>\n");
				}
				
				// These preview rules come after the project stylesheet so they take effect later
				// in the cascade; elements of class onlypaper become visible and italic.
				wr.append("<style type=\"text/css\">\n");
				wr.append("body * { font-size: 0.7em important!; }\n");
				wr.append(".question1 { margin-bottom:20px; }\n");
				wr.append(".onlypaper { visibility: visible; font-style:italic; }\n");
				wr.append("</style>");
				
				wr.append("</head><body>");
				StringBuffer result = new StringBuffer();
				InputStream file = null;
				// A page direction equal to "rtl" selects main-rtl.xslt; any other value selects
				// main.xslt.
				if (options.pagedir.equals("rtl")) {
					file = EditorPage.class.getResourceAsStream("/de/evsania/qtafi/surveymanager/rap/pages/main-rtl.xslt");
				} else {
					file = EditorPage.class.getResourceAsStream("/de/evsania/qtafi/surveymanager/rap/pages/main.xslt");
				}
				// Transforms from "/" with one XSLT parameter, cid, taken from the request's cid
				// parameter.
				SessionResource.QuestionDB(fileName).transform(result, "/", file, new String[] {"cid",RWT.getRequest().getParameter("cid")});
				wr.append(result.toString());
				wr.append("</body></html>");
				wr.flush();
				wr.close();
			}
		});



		parent.setLayout(new GridLayout());  
		parent.setLayoutData(new GridData(
				GridData.FILL_BOTH
				));
		// Without a session project, the page shows an error and builds no widgets; the preview
		// handler above is already registered by this point.
		project = SessionResource.Project();
		if (project==null) {
			MessageDialog.openError(parent.getShell(), Messages.get().Editor_Illegal_Access_Short, Messages.get().Editor_Illegal_Access_Long);
			return;
		}
		readonly = project.isOnline();

		root = SessionResource.QuestionDB(fileName).questionnaireInfo();

		// SashForm children are laid out in creation order: palette column, questionnaire tree,
		// preview.
		SashForm mainForm = new SashForm(parent, SWT.HORIZONTAL);

		mainForm.setData(
				RWT.CUSTOM_VARIANT,
				"bg-light"
				);
		mainForm.setLayoutData(new GridData(
				GridData.FILL_BOTH
				));

		// createQuestionnaireTree reads root, so root must be loaded first.
		createTooltree(mainForm);
		questionnaire = createQuestionnaireTree(mainForm);

		html = new EditorHTMLComposite(mainForm,SWT.BORDER);

		// The weights 2:2:8 give each tree 2/12 = 1/6 of the width and the preview 8/12 = 2/3.
		mainForm.setWeights(new int[] { 2, 2, 8 });

		// This must run after html exists, because it writes into html.
		updateQuestionnairePreview();

		// Links preview to tree: a single click in the preview selects the tree node with that
		// uid, and a double click opens the question editor. The tree's mouseUp handles the
		// reverse direction by scrolling the preview.
		html.addClickListener(new ClickListener() {
			@Override
			public void dblclick(String uid) {
				Question q = SessionResource.QuestionDB(fileName).get((new UIDInfo(uid)));
				if (q != null) editQuestion(q);
			}
			@Override
			public void singleclick(String uid) {
				questionnaire.selectNode(uid);
			}
		});
	}

	/**
	 * Create the tool tree (to add questions)
	 * @param mainForm
	 */
	void createTooltree(SashForm mainForm) {
		// Vertical split: the scrolled button column on top, and the palette tree below it.
		SashForm toolSash = new SashForm(mainForm, SWT.VERTICAL);
		toolSash.setData(
				RWT.CUSTOM_VARIANT,
				"bg-light"
				);
		toolSash.setLayout(new GridLayout());
		final ScrolledComposite toolScrollComp = new ScrolledComposite(toolSash, SWT.BORDER | SWT.V_SCROLL);
		toolScrollComp.setEnabled(true);
		toolScrollComp.setLayoutData(new GridData(
				SWT.FILL, SWT.FILL, true, true));

		final Composite toolComp = new Composite(toolScrollComp, SWT.NONE);
		toolComp.setLayout(new GridLayout());

		Button options = new Button(toolComp, SWT.PUSH);
		options.setText(Messages.get().Editor_Options);
		options.setImage(UIPages.loadImage(parent.getDisplay(), "resources/icons/0150-cogs.png"));
		options.setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL
				));
		options.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				QuestionnaireOptionsDialog qod = new QuestionnaireOptionsDialog(toolComp.getShell(),fileName);
				qod.open();
			}
		});


		Button export = new Button(toolComp, SWT.PUSH);
		export.setText(Messages.get().Editor_Export);
		export.setImage(UIPages.loadImage(parent.getDisplay(), "resources/icons/0097-download.png"));
		export.setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL
				));

		// Registers a download callback keyed "codebook" plus the session id, then points the
		// browser at the download service with that key as dataid. The callback streams the raw
		// questionnaire file under the name codebook.xml.
		export.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				DataDownloadService.getInstance().addDownload(
						"codebook"+RWT.getRequest().getSession().getId(),
						new DataDownloadService.DownloadCallback() {
							@Override
							public String filename() {
								return "codebook.xml";
							}

							@Override
							public void service(OutputStream os) {
								File f = Resources.ProjectResource(project.name,fileName);
								try (FileInputStream in = new FileInputStream(f)) {
									IOUtils.copy(in, os);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
				});

				StringBuilder url = new StringBuilder();
				url.append(RWT.getServiceManager().getServiceHandlerUrl("downloadDataService"));
				JavaScriptExecutor executor = RWT.getClient().getService(JavaScriptExecutor.class);
				System.out.println(url);
				String connectionId = RWT.getRequest().getParameter("cid");
				System.out.println("connectionId "+connectionId);

				Enumeration<String> en = RWT.getRequest().getSession().getAttributeNames();
				while (en.hasMoreElements()) {
					String name = en.nextElement();
					System.out.println("attribute "+name + " = "+RWT.getRequest().getSession().getAttribute(name));
				}

				if (executor != null) {
					// The URL from getServiceHandlerUrl already carries a query string that names
					// the handler, so the key is added with '&'.
					url.append('&').append("dataid").append('=').append("codebook"+RWT.getRequest().getSession().getId());
					executor.execute("window.location.href='"+url.toString()+"'");
				}
			}
		});


		// Server push is started before the upload, so the asyncExec refresh queued when the
		// upload finishes reaches the browser without further user action.
		final ServerPushSession pushSession = new ServerPushSession();
		final FileUpload importb = new FileUpload(toolComp, SWT.PUSH);
		// Import is enabled only when the project role string equals "admin".
		importb.setEnabled(this.project.asRole.equals("admin"));
		importb.setText(Messages.get().Editor_Import);
		importb.setImage(UIPages.loadImage(parent.getDisplay(), "resources/icons/0098-upload.png"));
		importb.setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL
				));
		importb.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (readonly) return;
				pushSession.start();
				// Sends the chosen file to the upload URL created by startUploadReceiver, which
				// overwrites this questionnaire file when the upload finishes.
				importb.submit(startUploadReceiver());
			}
		});


		Button copyfrom = new Button(toolComp, SWT.PUSH);
		// Copying is disabled when the edited file is index.qml itself, compared
		// case-insensitively, because source and target would be the same file.
		if (fileName.equalsIgnoreCase("index.qml")) {
			copyfrom.setEnabled(false);
		}
		copyfrom.setText(Messages.get().Editor_CopyFromDefault);
		copyfrom.setImage(UIPages.loadImage(parent.getDisplay(), "resources/icons/0046-paste.png"));
		copyfrom.setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL
				));
		copyfrom.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (readonly) return;
				try {
					// Overwrites the edited file with index.qml, then reloads root and refreshes
					// the tree and the preview on the UI thread.
					File sourcefile = Resources.ProjectResource(project.name,"index.qml");
					File targetfile = Resources.ProjectResource(project.name,fileName);
					FileOutputStream output = new FileOutputStream(targetfile);
					IOUtils.copy(new FileInputStream(sourcefile.getAbsolutePath()), output);
					output.flush();
					output.close();
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							root = SessionResource.QuestionDB(fileName).questionnaireInfo();
							questionnaire.setItems(root);
							updateQuestionnairePreview();
						}
					});
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});


		Button printable = new Button(toolComp, SWT.PUSH);
		printable.setText(Messages.get().Editor_Printable);
		printable.setImage(UIPages.loadImage(parent.getDisplay(), "resources/icons/0085-printer.png"));
		printable.setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL
				));
		// Opens the preview handler's URL in a new browser window; this is the same HTML as the
		// service registered in createControl.
		printable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				JavaScriptExecutor executor = RWT.getClient().getService(JavaScriptExecutor.class);
				String url = RWT.getServiceManager().getServiceHandlerUrl(previewHandler);
				if (executor != null) {
					executor.execute("window.open('"+url+"');");
				}
			}
		});

		Button appendPage = new Button(toolComp, SWT.PUSH);
		appendPage.setText(Messages.get().Editor_AppendPage);
		appendPage.setImage(UIPages.loadImage(parent.getDisplay(),
				"resources/icons/0361-page-break.png"));
		appendPage.setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL
				));
		appendPage.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (readonly) return;
				// appendPage adds the page last, so after reloading, the new page is root's last
				// child. With 3 pages before, it is at index 3 = size()-1.
				SessionResource.QuestionDB(fileName).appendPage();
				root = SessionResource.QuestionDB(fileName).questionnaireInfo();
				System.out.println("root::" + root);
				System.out.println("root:children::" + root.children.size());
				update(root.children.get(root.children.size()-1));
			}
		});

		toolScrollComp.setContent(toolComp);

		toolScrollComp.setExpandHorizontal(true);
		toolScrollComp.setExpandVertical(true);
		toolScrollComp.setSize(toolComp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		toolScrollComp.setMinSize(toolComp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		// The minimum size is recomputed on every resize, so scroll bars appear whenever the
		// column is shorter than its buttons.
		toolScrollComp.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				toolScrollComp.setMinSize(toolComp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			}
		});
		toolScrollComp.setOrigin(toolComp.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		tools = new Tree(toolSash, SWT.BORDER | SWT.V_SCROLL);
		tools.setLayoutData(new GridData(
				SWT.FILL, SWT.FILL, true, true));

		// Double-clicking a library entry opens it for editing. The data must split on "_" into
		// exactly two parts with a numeric second part: "newQuestion_HL" fails parseInt and is
		// ignored, and "library" has one part and is skipped.
		tools.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent event) {
				if (tools.getSelectionCount()>0 && tools.getSelection()[0].getData()!=null) {
					String xuid = tools.getSelection()[0].getData().toString();
					String[] xid = xuid.split("_");
					if (xid.length == 2) {
						try {
							int libid = Integer.parseInt(xid[1]);
							LibQuestion libq = LibraryUtils.GetQuestion(libid);
							LibraryQuestionDialog importdialog = new LibraryQuestionDialog(parent.getShell(),libq);
							int res = importdialog.open();
							if (res==Dialog.OK) {
								Account acc = (Account) SecurityUtils.getSubject().getPrincipal();
								LibraryUtils.UpdateQuestion(libid,importdialog.getQuestion(),acc.id,importdialog.getPublicity());
								updateLibrary();
							}
						} catch (NumberFormatException ex) {} 
					}
				}
			}
		});


		TreeItem questionNode = new TreeItem(tools, SWT.NONE);
		questionNode.setImage(UIPages.loadImage(parent.getDisplay(), "resources/icons/0112-bubbles3.png"));
		questionNode.setText(Messages.get().Editor_Questions);

		// The drag data is the selected palette item's data string, and a drag with no selection
		// is cancelled. Category items carry no data, so they send null.
		DragSource source = new DragSource(tools, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK);
		source.setTransfer(types);
		source.addDragListener(new DragSourceListener() {

			public void dragStart(DragSourceEvent event) {
				event.doit = true;
			}

			public void dragSetData(DragSourceEvent event) {
				if (tools.getSelectionCount()>0) {
					event.data = tools.getSelection()[0].getData();
				} else {
					event.doit = false;
				}
			}

			public void dragFinished(DragSourceEvent event) {
			}
		});

		// Each palette child carries "newQuestion_" plus its type code; the questionnaire tree's
		// drop handler matches this prefix.
		for (NewQuestionNode questiontype : question_types) {
			TreeItem questionTi = new TreeItem(questionNode, SWT.BORDER);
			questionTi.setText(questiontype.label);
			questionTi.setImage(UIPages.loadImage(parent.getDisplay(), "resources/icons/0382-share.png"));
			questionTi.setData("newQuestion_"+questiontype.type);
		}

		TreeItem containerNode = new TreeItem(tools, SWT.NONE);
		containerNode.setText(Messages.get().Editor_AdvancedComponents);
		containerNode.setImage(UIPages.loadImage(parent.getDisplay(), "resources/icons/0190-menu.png"));

		for (NewQuestionNode advancedtype : advanced_types) {
			TreeItem containerTi = new TreeItem(containerNode, SWT.NONE);
			containerTi.setText(advancedtype.label);
			containerTi.setImage(UIPages.loadImage(parent.getDisplay(), "resources/icons/0382-share.png"));
			containerTi.setData("newQuestion_"+advancedtype.type);
		}

		libraryNode = new TreeItem(tools, SWT.NONE);
		libraryNode.setImage(UIPages.loadImage(parent.getDisplay(), "resources/icons/0032-book.png"));
		libraryNode.setText(Messages.get().Editor_Library);
		libraryNode.setData("library");

		dropNode = new TreeItem(tools, SWT.NONE);
		dropNode.setImage(UIPages.loadImage(parent.getDisplay(), "resources/icons/0173-bin.png"));
		dropNode.setText(Messages.get().Editor_Trash);
		dropNode.setData("trash");


		// Drops onto the palette either save a questionnaire question to the library or delete
		// what was dragged.
		DropTarget tooldroptarget = new DropTarget(tools, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK);
		tooldroptarget.setTransfer(types);
		tooldroptarget.addDropListener(new DropTargetAdapter() {
			public void dragEnter(DropTargetEvent event) {
				event.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_EXPAND | DND.FEEDBACK_SCROLL;
			}

			@Override
			public void dragOver(DropTargetEvent event) {
				// The item is split into thirds. With bounds.y = 40 and height = 18, a y below 46
				// shows insert-before, a y above 52 shows insert-after, and a y from 46 to 52
				// shows select.
				event.feedback = DND.FEEDBACK_EXPAND | DND.FEEDBACK_SCROLL;
				if (event.item != null) {
					TreeItem item = (TreeItem) event.item;
					Point pt = event.display.map(null, tools, event.x, event.y);
					Rectangle bounds = item.getBounds();
					if (pt.y < bounds.y + bounds.height / 3) {
						event.feedback |= DND.FEEDBACK_INSERT_BEFORE;
					} else if (pt.y > bounds.y + 2 * bounds.height / 3) {
						event.feedback |= DND.FEEDBACK_INSERT_AFTER;
					} else {
						event.feedback |= DND.FEEDBACK_SELECT;
					}
				} 
			}

			@Override
			public void drop(DropTargetEvent event) {

				if (event.item!=null) {
					String dragtransfer = event.data.toString();
					TreeItem target = (TreeItem)event.item;
					if (target == null) {
						return;
					}
					if (target.getData()==null) return;

					Question im = SessionResource.QuestionDB(fileName).get((new UIDInfo(dragtransfer)));
					// A question dropped on the library node is wrapped as a private LibQuestion.
					// The dialog lets the user edit it and choose its publicity, and it is
					// inserted on OK.
					if (target.getData().equals("library") && im != null) { 
						System.out.println("insert "+im);
						Account acc = (Account) SecurityUtils.getSubject().getPrincipal();
						LibraryQuestionDialog importdialog = new LibraryQuestionDialog(parent.getShell(),new LibQuestion(im,LibraryUtils.PRIVATE));
						int res = importdialog.open();
						if (res==Dialog.OK) {
							LibraryUtils.InsertQuestion(importdialog.getQuestion(),acc.id,importdialog.getPublicity());
							updateLibrary();
						}
					} else if (target.getData().equals("trash")) {
						if (event.data.toString().startsWith("importQuestion_")) {
							String id =  event.data.toString();
							String[] xid = id.split("_");
							int intid = Integer.parseInt(xid[1]);
							LibraryUtils.DeleteQuestion(intid);
							updateLibrary();
						} else {
							if (readonly) return;
							if (event.data.toString().startsWith("newQuestion_")) return;
							String uid = event.data.toString();
							Question q = SessionResource.QuestionDB(fileName).get(new UIDInfo(uid));
							if (maySaveChange(q))
							{
								SessionResource.QuestionDB(fileName).delete(q);
								root = SessionResource.QuestionDB(fileName).questionnaireInfo();
								questionnaire.setItems(root);
								updateQuestionnairePreview();
							} else {
								MessageDialog.openError(parent.getShell(), Messages.get().Editor_Not_allowed, Messages.get().Editor_Not_allowed);
							}
						}
					} else {
						if (event.data.toString().startsWith("importQuestion_")) {
							String id =  event.data.toString();
							String[] xid = id.split("_");
							int intid = Integer.parseInt(xid[1]);
							LibraryUtils.DeleteQuestion(intid);
							updateLibrary();
						} else {
							if (readonly) return;
							if (event.data.toString().startsWith("newQuestion_")) return;
							String uid = event.data.toString();
							Question q = SessionResource.QuestionDB(fileName).get(new UIDInfo(uid));
							if (maySaveChange(q))
							{
								SessionResource.QuestionDB(fileName).delete(q);
								root = SessionResource.QuestionDB(fileName).questionnaireInfo();
								questionnaire.setItems(root);
								updateQuestionnairePreview();
							} else {
								MessageDialog.openError(parent.getShell(), Messages.get().Editor_Not_allowed, Messages.get().Editor_Not_allowed);
							}
						}
					}
				}  else {
					if (event.data.toString().startsWith("importQuestion_")) {
						String id =  event.data.toString();
						String[] xid = id.split("_");
						int intid = Integer.parseInt(xid[1]);
						LibraryUtils.DeleteQuestion(intid);
						updateLibrary();
					} else {
						if (readonly) return;
						if (event.data.toString().startsWith("newQuestion_")) return;
						String uid = event.data.toString();
						Question q = SessionResource.QuestionDB(fileName).get(new UIDInfo(uid));
						if (maySaveChange(q))
						{
							SessionResource.QuestionDB(fileName).delete(q);
							root = SessionResource.QuestionDB(fileName).questionnaireInfo();
							questionnaire.setItems(root);
							updateQuestionnairePreview();
						} else {
							MessageDialog.openError(parent.getShell(), Messages.get().Editor_Not_allowed, Messages.get().Editor_Not_allowed);
						}
					}
				}

			}
		});
		// Fills the library, then sizes the two halves in proportion to their preferred heights;
		// for example, 250 px of buttons against 400 px of tree gives a 250:400 split.
		updateLibrary();
		toolSash.setWeights(new int [] { toolComp.computeSize(SWT.DEFAULT, SWT.DEFAULT).y, tools.getParent().computeSize(SWT.DEFAULT, SWT.DEFAULT).y});
	}


	/**
	 * Disposes the old library items and rebuilds them for the logged-in account via
	 * LibraryUtils.BuidTree.
	 */
	void updateLibrary() {
		Account acc = (Account) SecurityUtils.getSubject().getPrincipal();
		for (TreeItem t : libraryNode.getItems()) {
			t.dispose();
		}
		libraryNode.removeAll();
		LibraryUtils.BuidTree(tools,libraryNode,acc.id);
	}

	/**
	 * Item data in this tree is a question uid string. A mouse-up scrolls the preview to that uid,
	 * and a double click opens the editor for it.
	 */
	private QuestionTree createQuestionnaireTree(Composite parent) {

		QuestionTree questionnaire = new QuestionTree(parent, SWT.BORDER);
		questionnaire.setItems(root);
		droppable(questionnaire.tree);
		questionnaire.tree.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				Tree t = (Tree)e.getSource();
				TreeItem [] tis = t.getSelection();
				if (tis.length > 0) {
					html.scrollTo(tis[0].getData().toString());
				}				
			}

			public void mouseDoubleClick(MouseEvent e) {
				Tree t = (Tree)e.getSource();
				TreeItem [] tis = t.getSelection();
				if (tis.length > 0) {
					Question q = SessionResource.QuestionDB(fileName).get(new UIDInfo(tis[0].getData().toString()));
					editQuestion(q);
				}
			}
		});
		return questionnaire;
	}

	/**
	 * Edits a clone, so cancelling leaves q unchanged. The protector id is read before the dialog
	 * opens so it can be re-stamped after the edit. Readonly users may view the dialog, but the
	 * method returns before any save.
	 */
	void editQuestion(Question q) 
	{
		int protectedBy = q.getProtectedBy();
		QuestionEditorDialog qed = new QuestionEditorDialog(parent.getShell(),q.clone(),fileName,readonly);
		int status = qed.open();
		if (readonly) return;
		if (status==Dialog.OK) {
			if (this.maySaveChange(q)) {
				// If q had a non-negative protector and the edited copy is still marked protected,
				// the copy is protected again with the original protector id.
				if (protectedBy >= 0) {
					if (qed.question.isQuestionProtected())
						qed.question.protect(protectedBy);
				}
				// After the update, root is reloaded and the node is looked up by q's uid, so the
				// refresh finds the saved question in the new snapshot.
				SessionResource.QuestionDB(fileName).update(qed.question);
				root = SessionResource.QuestionDB(fileName).questionnaireInfo();
				update(SessionResource.QuestionDB(fileName).getTreeNode(root, q.uid));
				updateQuestionnairePreview();
			} else {
				MessageDialog.openError(parent.getShell(), "Not allowed", "You have not the rights to change the question!");
			}

		}
	}

	/**
	 * Callers must reload root first: the whole tree is rebuilt from it before the given node is
	 * updated, and then the preview is redrawn.
	 */
	void update(TreeNode node) {
		questionnaire.setItems(root);
		questionnaire.updateItem(node);
		updateQuestionnairePreview();
	}

	/**
	 * The embedded preview always uses main.xslt, whatever the page direction, with cid taken from
	 * the current request.
	 */
	void updateQuestionnairePreview() {
		StringBuffer result = new StringBuffer();
		InputStream file = EditorPage.class.getResourceAsStream("/de/evsania/qtafi/surveymanager/rap/pages/main.xslt");
		SessionResource.QuestionDB(fileName).transform(result, "/", file, new String[] {"cid",RWT.getRequest().getParameter("cid")});
		html.setHtml(result.toString());
	}

	/**
	 * Makes a control a drag source that always supplies the fixed string eventContext as its drag
	 * data.
	 */
	void draggable(Control c, final String eventContext) {
		DragSource ds = new DragSource(c, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK);
		ds.setTransfer(types);
		ds.addDragListener(new DragSourceListener() {

			public void dragStart(DragSourceEvent event) {
				event.doit = true;
			}

			public void dragSetData(DragSourceEvent event) {
				event.data = eventContext;
			}

			public void dragFinished(DragSourceEvent event) {
			}
		});
	}

	/**
	 * The listener keeps the QuestionDB that the session returns for fileName at this moment.
	 */
	void droppable(Tree c) {
		DropTarget target = new DropTarget(c, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK);
		target.setTransfer(types);
		target.addDropListener(new TreeDropListener(SessionResource.QuestionDB(fileName),c));
	}

	/**
	 * Handles drops onto the questionnaire tree by inserting new questions, importing library
	 * questions or moving existing nodes, depending on the drag string.
	 */
	private class TreeDropListener extends DropTargetAdapter {
		private final Tree tree;
		QuestionDB questiondb;
		public TreeDropListener(QuestionDB q,Tree tree) {
			this.tree = tree;
			this.questiondb = q;
		}
		public void dragEnter(DropTargetEvent event) {
			event.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_EXPAND | DND.FEEDBACK_SCROLL;
		}
		@Override
		public void dragOver(DropTargetEvent event) {
			event.feedback = DND.FEEDBACK_EXPAND | DND.FEEDBACK_SCROLL;
			if (event.item != null) {
				TreeItem item = (TreeItem) event.item;
				Point pt = event.display.map(null, tree, event.x, event.y);
				Rectangle bounds = item.getBounds();
				if (pt.y < bounds.y + bounds.height / 3) {
					event.feedback |= DND.FEEDBACK_INSERT_BEFORE;
				} else if (pt.y > bounds.y + 2 * bounds.height / 3) {
					event.feedback |= DND.FEEDBACK_INSERT_AFTER;
				} else {
					event.feedback |= DND.FEEDBACK_SELECT;
				}
			}
		}
		@Override
		public void drop(DropTargetEvent event) {
			// Readonly drops are ignored before any parsing or logging.
			if (readonly) return; 
			System.out.println("drop "+event+ event.data);

			// Drops with no data, such as a palette category, or with no target item are refused
			// with DROP_NONE.
			if (event.data!=null && event.item!=null) {
				if (event.data.toString().startsWith("newQuestion")) {

					// a new question dropped on a page, head or foot is appended to it,
					// dropped on any other element it is inserted before that element
					Object targetObject = event.item.getData();
					// If the target uid resolves to no question, maySaveChange returns false and
					// the error dialog is shown.
					Question targetpage = questiondb.get(new UIDInfo(event.item.getData().toString()));
					if (maySaveChange(targetpage))
					{
						if ( (targetpage.type.equals("Page"))||(targetpage.type.equals("Head"))||(targetpage.type.equals("Foot"))) {
							// Element 1 of the split is the type code; for example,
							// "newQuestion_DATE" yields "DATE".
							String [] newq = event.data.toString().split("_");
							Question q = questiondb.append(new UIDInfo(targetObject.toString()),newq[1]);
							root = questiondb.questionnaireInfo();
							TreeNode n = questiondb.getTreeNode(root, targetObject.toString());
							update(n);
							editQuestion(q);
						} else {
							String [] newq = event.data.toString().split("_");
							Question q = questiondb.insertBefore(new UIDInfo(targetObject.toString()),newq[1]);
							root = questiondb.questionnaireInfo();
							TreeNode n = questiondb.getTreeNode(root, targetObject.toString());
							update(n);
							editQuestion(q);
						}
					}
					else
					{
						MessageDialog.openError(parent.getShell(), Messages.get().Editor_Not_allowed, Messages.get().Editor_Not_allowed);
					}
				} else if (event.data.toString().startsWith("importQuestion_")) {
					System.out.println("importquestion ");
					Object targetObject = event.item.getData();
					Question targetpage = questiondb.get(new UIDInfo(event.item.getData().toString()));
					String [] newq = event.data.toString().split("_");
					try {
						int libid = Integer.parseInt(newq[1]);
						LibQuestion libq = LibraryUtils.GetQuestion(libid);
						if (libq!=null) {
							if (maySaveChange(targetpage))
							{
								Question q = questiondb.append(new UIDInfo(targetObject.toString()),libq.question.type);
								q.set(libq.question);
								questiondb.update(q);
								root = questiondb.questionnaireInfo();
								TreeNode n = questiondb.getTreeNode(root, targetObject.toString());
								update(n);
								editQuestion(q);
							}
							else
							{
								MessageDialog.openError(parent.getShell(), Messages.get().Editor_Not_allowed, Messages.get().Editor_Not_allowed);
							}
						}						
					} catch (NumberFormatException e) {}
				}
				else
					if (event.data.equals("remove")) {
						System.out.println("remove question");
						Object targetObject = event.item.getData();
						System.out.println("target "+targetObject);
					} else {

					// The old parent is taken from the current root before the move, because root
					// is replaced by the reload afterwards.
					TreeNode oldparent = questiondb.getTreeNode(root, event.data.toString()).parent;

					TreeNode draggedNode = questiondb.getTreeNode(root, event.data.toString());
					TreeNode targetNode = questiondb.getTreeNode(root, event.item.getData().toString()); 
					// A node may not be dropped on itself or on any of its descendants.
					if (isValidDrop(draggedNode, targetNode)) {

						Question draggedObject = questiondb.get(new UIDInfo(event.data.toString()));
						Question targetObject = questiondb.get(new UIDInfo(event.item.getData().toString()));

						if (draggedNode instanceof PageNode) {
							// a dragged page is moved before the target
							questiondb.movePageBefore(new UIDInfo(targetObject.uid),new UIDInfo(draggedObject.uid));
							root = questiondb.questionnaireInfo();
							TreeNode newparent = questiondb.getTreeNode(root, targetObject.uid);
							update(newparent);
							// The new parent, the old parent and the last page are all refreshed,
							// so the tree shows both ends of the move.
							update(oldparent);
							update(root.children.get(root.children.size()-1));

						} else if (targetNode instanceof PageNode) {
							System.out.println("Move page");
							// a question dropped on a page becomes its first element
							questiondb.moveInsideAsFirst(new UIDInfo(targetObject.uid),draggedObject);
							root = questiondb.questionnaireInfo();
							TreeNode newparent = questiondb.getTreeNode(root, targetObject.uid);
							update(newparent);
							update(oldparent);
							update(root.children.get(root.children.size()-1));
						} else if (targetNode instanceof QuestionNode) {
							System.out.println("Move question");
							// A question dropped on another question is moved behind it, so the
							// refreshed parent is the target's parent, not the target itself.
							questiondb.moveBehind(new UIDInfo(targetObject.uid),draggedObject);
							root = questiondb.questionnaireInfo();
							TreeNode newparent = questiondb.getTreeNode(root, targetObject.uid).parent;
							update(newparent);
							update(oldparent);
							update(root.children.get(root.children.size()-1));
						}
					}
				}
			} else {
				event.detail = DND.DROP_NONE;
			}
		}
		/**
		 * Walks up from the target through its parents and fails if it meets the dragged node. For
		 * example, dragging page P onto its child question Q checks Q (not P), then P (equal), and
		 * returns false; a null on either side also returns false.
		 */
		private boolean isValidDrop(TreeNode draggedObject, TreeNode targetObject) {
			boolean result = false;
			if (draggedObject != null && targetObject != null) {
				result = true;
				TreeNode current = targetObject;
				while (current != null && result) {
					result = current != draggedObject;
					current = current.parent;
				}
			}
			return result;
		}
	}

	/**
	 * Creates an upload handler that stores files on disk and returns its URL for
	 * FileUpload.submit. When an upload finishes, each stored file whose name matches an uploaded
	 * file name overwrites this questionnaire file.
	 */
	private String startUploadReceiver() {
		final DiskFileUploadReceiver receiver = new DiskFileUploadReceiver();
		FileUploadHandler uploadHandler = new FileUploadHandler( receiver );
		uploadHandler.addUploadListener( new FileUploadListener() {
			public void uploadProgress( FileUploadEvent event ) {
			}
			public void uploadFailed( FileUploadEvent event ) {
				System.err.println( "failed" );
			}
			public void uploadFinished( FileUploadEvent event ) {
				for( FileDetails file : event.getFileDetails() ) {
					try {
						for (File target : receiver.getTargetFiles()) {
							if (target.getName().equals(file.getFileName())) {
								File newfile = Resources.ProjectResource(project.name,fileName);
								FileOutputStream output = new FileOutputStream(newfile);
								IOUtils.copy(new FileInputStream(target.getAbsolutePath()), output);
								output.flush();
								output.close();
								// The finish callback runs in the upload request, not in the UI
								// thread, so the reload and widget refresh are queued with
								// asyncExec.
								Display.getDefault().asyncExec(new Runnable() {
									public void run() {
										root = SessionResource.QuestionDB(fileName).questionnaireInfo();
										questionnaire.setItems(root);
										updateQuestionnairePreview();
									}
								});
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} );
		return uploadHandler.getUploadUrl();
	}

	/**
	 * Escapes the five HTML-special characters for use in a quoted attribute; for example, a"b<c
	 * becomes a&quot;b&lt;c.
	 */
	private static String escapeAttribute(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Decides whether the current user may change q. Null is refused, an unprotected question is
	 * allowed, and the protecting account itself is allowed. Anyone else is allowed only when the
	 * protector's role id in this project is greater than the current role id: owner role 3
	 * against current role 2 allows the change, while equal role ids refuse it.
	 */
	public final boolean maySaveChange(final Question q)
	{
		if (q == null)
			return false;

		if (!q.isQuestionProtected())
			return true;

		Account account = (Account) SecurityUtils.getSubject().getPrincipal();
		if (q.getProtectedBy() == account.id)
			return true;
		else {
			int ownerid = q.getProtectedBy();
			int ownerrole = DbHelpers.AccountRoleById(ownerid, project.id).id;
			int currentrole = project.asRoleid;
			System.out.println("ownerrole " + ownerrole + " vs " + "currentrole " + currentrole);
			if (ownerrole > currentrole)
				return true;
		}

		return false;
	}

}
