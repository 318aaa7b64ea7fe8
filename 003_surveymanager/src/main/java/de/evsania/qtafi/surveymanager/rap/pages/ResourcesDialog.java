/*
 * Lists the project's resource folder in a three-column table, with each row holding the file
 * name, a download button and a remove button. Every change goes to the folder at once, and
 * loadResources rebuilds the table from Resources.ListResources after each one. A download
 * registers a callback with DataDownloadService under a key built from the session id, then sends
 * the browser to the download service URL. An upload is posted to a new FileUploadHandler; its
 * listener copies the received files into the folder and reloads the table through the display,
 * with a server push session keeping the browser updated.
 */
package de.evsania.qtafi.surveymanager.rap.pages;

import de.evsania.qtafi.surveymanager.lang.Messages;
import de.evsania.qtafi.surveymanager.model.Project;
import de.evsania.qtafi.surveymanager.rap.UIPages;
import de.evsania.qtafi.surveymanager.util.DataDownloadService;
import de.evsania.qtafi.surveymanager.util.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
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
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Dialog that lists the files of the project folder, each with a download and a remove button,
 * and uploads further files into the folder.
 */
public class ResourcesDialog extends Dialog {
	private static final long serialVersionUID = 1L;

	final Project project;
	/**
	 * Each row of this table carries a TableEditor[2] as its data, and loadResources depends on
	 * that when it clears the rows.
	 */
	Table resources;

	public ResourcesDialog(Shell parentShell, Project project) {
		super(parentShell);
		this.project = project;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(Messages.get().Dialog_Resources_Title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(1, false));

		resources = new Table(container, SWT.BORDER);
		GridData tabledata = new GridData(GridData.FILL_BOTH);
		tabledata.heightHint = 300;
		resources.setLayoutData(tabledata);
		resources.setLinesVisible(true);
		resources.setHeaderVisible(true);

		TableColumn name = new TableColumn(resources, SWT.NONE);
		name.setText(Messages.get().Dialog_Resources_Columns_Namecol);
		name.setWidth(300);
		TableColumn download = new TableColumn(resources, SWT.NONE);
		download.setText(Messages.get().Dialog_Resources_Columns_Download);
		download.setWidth(120);
		TableColumn action = new TableColumn(resources, SWT.NONE);
		action.setText(Messages.get().Dialog_Resources_Columns_Action);
		action.setWidth(120);

		// The first fill happens before the upload button is created, so the table stays above the
		// button in the one-column grid.
		loadResources();

		// Started before an upload is submitted, so the asyncExec in uploadFinished reaches the
		// browser without a further user request.
		final ServerPushSession pushSession = new ServerPushSession();

		// Selecting a file in RAP's FileUpload fires the selection listener, which submits the
		// file at once.
		final FileUpload upload = new FileUpload(container, SWT.PUSH);
		upload.setText(Messages.get().Dialog_Resources_FileUpload_Title);
		upload.setImage(UIPages.loadImage(parent.getDisplay(), "resources/icons/0098-upload.png"));
		upload.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				pushSession.start();
				// Each submit builds a new receiver and handler, so every upload gets its own URL
				// and its own set of received files.
				upload.submit(startUploadReceiver(upload.getDisplay()));
			}
		});

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Changes happen at once, so the only button closes the dialog.
		createButton(parent, IDialogConstants.OK_ID, Messages.get().Dialog_Resources_Button_Close, true);
	}

	void loadResources() {
		// The editor buttons are children of the table, not of the row, so disposing the row alone
		// would leave them on screen over the new rows.
		for (TableItem t : resources.getItems()) {
			// Each row holds its two TableEditors as data; their buttons are disposed with the row.
			for (TableEditor te : (TableEditor[]) t.getData()) {
				// The cast holds because every row is created below with exactly these two editors
				// stored as its data.
				te.getEditor().dispose();
				te.dispose();
			}
			t.dispose();
		}

		// The table is always rebuilt from the folder's current listing; an empty list leaves the
		// table without rows.
		List<String> files = Resources.ListResources(project.name);

		for (final String file : files) {
			final TableItem tableItem = new TableItem(resources, SWT.NONE);
			// Only column 0 gets text, because the buttons placed by the editors cover columns 1
			// and 2.
			tableItem.setText(new String[] { file });

			final TableEditor downloadeditor = new TableEditor(resources);
			// With grabHorizontal and grabVertical set, the button fills the whole cell rather
			// than keeping its preferred size.
			downloadeditor.grabHorizontal = true;
			downloadeditor.grabVertical = true;
			final TableEditor removeeditor = new TableEditor(resources);
			removeeditor.grabHorizontal = true;
			removeeditor.grabVertical = true;
			// The editors are stored before their buttons are made, so a later reload finds both
			// of them on this row.
			tableItem.setData(new TableEditor[] { downloadeditor, removeeditor });

			Button download = new Button(resources, SWT.PUSH);
			download.setText(Messages.get().Dialog_Resources_Columns_Download);
			download.setImage(UIPages.loadImage(getParentShell().getDisplay(), "resources/icons/0097-download.png"));
			download.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Each listener captures its own row's file name, so every button downloads
					// its own file.
					download(file);
				}
			});
			downloadeditor.setEditor(download, tableItem, 1);

			Button remove = new Button(resources, SWT.PUSH);
			remove.setText(Messages.get().Dialog_EditUser_Remove);
			remove.setImage(UIPages.loadImage(getParentShell().getDisplay(), "resources/icons/0173-bin.png"));
			remove.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The file is deleted at once and the whole table is rebuilt, which also
					// disposes this button from inside its own listener.
					Resources.DeleteProjectResource(project.name, file);
					loadResources();
				}
			});
			removeeditor.setEditor(remove, tableItem, 2);
		}
	}

	void download(final String file) {
		// The key "resource" + session id must match the dataid built for the URL below.
		final String dataid = "resource" + RWT.getRequest().getSession().getId();
		// The download service runs this callback when the browser requests the URL: filename
		// names the download, and service streams the project file into the response.
		DataDownloadService.getInstance().addDownload(dataid, new DataDownloadService.DownloadCallback() {
			@Override
			public String filename() {
				return file;
			}

			@Override
			public void service(OutputStream os) {
				// try-with-resources closes the file stream; an IOException is only printed, so
				// the browser receives whatever bytes were written before it.
				try (InputStream in = new FileInputStream(Resources.ProjectResource(project.name, file))) {
					IOUtils.copy(in, os);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		StringBuilder url = new StringBuilder();
		// The handler URL already carries a query string, which is why the dataid parameter is
		// joined with '&'.
		url.append(RWT.getServiceManager().getServiceHandlerUrl("downloadDataService"));
		JavaScriptExecutor executor = RWT.getClient().getService(JavaScriptExecutor.class);
		// Without a JavaScriptExecutor the callback stays registered, but the browser is never
		// sent to the URL.
		if (executor != null) {
			url.append('&').append("dataid").append('=').append(dataid);
			executor.execute("window.location.href='" + url.toString() + "'");
		}
	}

	/**
	 * Registers an upload handler and returns its URL for FileUpload.submit. Each uploaded file is
	 * copied into the project folder under its own name, replacing a file of that name.
	 */
	private String startUploadReceiver(final Display display) {
		// The receiver stores each uploaded file on the server's disk, and getTargetFiles lists
		// those stored files for the copy below.
		final DiskFileUploadReceiver receiver = new DiskFileUploadReceiver();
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
				// For each reported file, the stored target with the same plain file name is
				// copied; targets with any other name are passed over.
				for (FileDetails file : event.getFileDetails()) {
					try {
						for (File target : receiver.getTargetFiles()) {
							if (target.getName().equals(file.getFileName())) {
								// new File(...).getName() keeps only the last path element of the
								// name the client sent, so the copy lands directly in the project
								// folder.
								FileUtils.copyFile(target,
										Resources.ProjectResource(project.name, new File(file.getFileName()).getName()));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Upload listeners run outside the UI thread, so the table is reloaded via
				// asyncExec.
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						// The dialog may have closed while the upload was running; in that case
						// the table is disposed and the reload is skipped.
						if (!resources.isDisposed())
							loadResources();
					}
				});
			}
		});
		return uploadHandler.getUploadUrl();
	}

	@Override
	protected Point getInitialSize() {
		// A fixed starting size in pixels that is wider than the three column widths together.
		return new Point(650, 500);
	}
}
