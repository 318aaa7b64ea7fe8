/*
 * Builds the account page: it shows the signed-in account's name, offers a password change and a
 * logout, and lists release downloads for administrators. The password dialog returns a checked
 * value that is written through DbHelpers only after the user presses OK. Each download link first
 * registers a callback with DataDownloadService under a session-based key. It then points the
 * browser at the download service handler URL with that key as dataid, and the service later asks
 * the callback for a file name and for the bytes. The release folder is looked up again from the
 * properties file on each page build and on each served download.
 */
package de.evsania.qtafi.surveymanager.rap.pages;

import de.evsania.qtafi.surveymanager.auth.Account;
import de.evsania.qtafi.surveymanager.lang.Messages;
import de.evsania.qtafi.surveymanager.model.Breadcrumb;
import de.evsania.qtafi.surveymanager.rap.UIPage;
import de.evsania.qtafi.surveymanager.rap.UIPageContribution;
import de.evsania.qtafi.surveymanager.util.DataDownloadService;
import de.evsania.qtafi.surveymanager.util.DbHelpers;
import de.evsania.qtafi.surveymanager.util.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.apache.commons.io.IOUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.rap.rwt.RWT;
import org.eclipse.rap.rwt.client.service.JavaScriptExecutor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Page contribution registered under the id "account"; each call to createPage returns a new page
 * object.
 */
public class AccountContribution implements UIPageContribution {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Modal dialog with two masked fields; callers read the outcome through getPassword once open
	 * has returned.
	 */
	public class PasswordChangeDialog extends Dialog {
		private static final long serialVersionUID = 1L;

		Text password1;
		Text password2;
		/**
		 * Stays null unless okPressed accepts the input, and the caller treats null as "do not
		 * change the password".
		 */
		String password = null;

		protected PasswordChangeDialog(Shell parentShell) {
			super(parentShell);
		}
		
		@Override
		protected void configureShell(Shell shell)
		{
		    super.configureShell(shell);
		    shell.setText("Change password");
		}
		
		@Override
		protected Control createDialogArea(Composite parent) {
			// The composite comes from Dialog's own dialog area; a two-column layout with equal
			// widths puts each label to the left of its field.
			Composite container = (Composite) super.createDialogArea(parent);
			container.setLayout(new GridLayout(2, true));

			Label label1 = new Label(container, SWT.NONE);
			label1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			label1.setText(Messages.get().Dialog_EditUser_Password);

			password1 = new Text(container, SWT.BORDER | SWT.PASSWORD);
			password1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			Label label2 = new Label(container, SWT.NONE);
			label2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			label2.setText("Retype password");

			password2 = new Text(container, SWT.BORDER | SWT.PASSWORD);
			password2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			

			return container;
		}
		
		@Override
		protected void okPressed()
		{
		    // Both fields must match and hold at least 5 characters: "abcd"/"abcd" leaves password
		    // null, while "abcde"/"abcde" sets it. The dialog closes with OK in both cases,
		    // because super.okPressed runs either way.
		    if (password1.getText().equals(password2.getText()) && password1.getText().length() >= 5)
		    	password = password1.getText();
		    super.okPressed();
		}
		
		/**
		 * Returns null after Cancel, and also after OK when the input was rejected.
		 */
		public String getPassword()
		{
		    return password;
		}
	}

	/**
	 * The folder of the release folders: releasedirectory in WEB-INF/projects.properties.
	 */
	static String releasedirectory() {
		// A failed load is only printed; getProperty then uses its default. The file is read on
		// each call, so an edit takes effect on the next page build or download.
		final java.util.Properties pp = new java.util.Properties();
		try (InputStream in = new FileInputStream(Resources.ResolveFile("/WEB-INF/projects.properties"))) {
			pp.load(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pp.getProperty("releasedirectory", "/home/alex/Projekte/qtafi/release");
	}

	@Override
	public String getId() {
		return "account";
	}

	@Override
	public String getTitle() {
		return "Account";
	}

	@Override
	public UIPage createPage() {
		return new UIPage() {
			Shell shell;
			
            @Override
            public Breadcrumb[] getCrumbs() {
                // A single crumb that links back to this page's own id.
                return new Breadcrumb[] {
                		new Breadcrumb("Account", "account")};
            }
            
            @Override
            public void dispose() {
            }
            
    		// Adds one group for a release. The version is a directory name and is used in the
    		// group title, in the offered file names and in the paths of the zip files.
    		private void addDownload(Composite parent, final String version)
    		{
    			Group release = new Group(parent, SWT.NONE);
    			release.setLayout(new GridLayout(1, false));
    			GridData releaselayout = new GridData();
    			releaselayout.grabExcessHorizontalSpace = true;
    			releaselayout.horizontalAlignment = GridData.FILL;
    			releaselayout.heightHint = 150;
    			release.setLayoutData(releaselayout);
    			
    			release.setText("Release " + version);
    			
    			Link desktopApp = new Link(release, SWT.NONE);
    			// Markup lets the <a> text render as a link, and a click on it fires
    			// widgetSelected.
    			desktopApp.setData(RWT.MARKUP_ENABLED, Boolean.TRUE);
    			desktopApp.setText("<a>Download windows desktop application</a>");
    			desktopApp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    			desktopApp.addSelectionListener(new SelectionAdapter() {
    				// The key joins a fixed prefix and the session id of the request that built
    				// the page. So the three link kinds get distinct keys, but desktop links in
    				// different release groups of one session share this key, and each click
    				// registers its own callback again before it redirects.
    				final String appdownload = "release_" + RWT.getRequest().getSession().getId();
    				@Override
    				public void widgetSelected(SelectionEvent e) {
    					// The callback reads the file only when the download is served. An
    					// IOException fails the request, so the download does not end as an empty
    					// or partial file.
    					DataDownloadService.getInstance().addDownload(appdownload,
    							new DataDownloadService.DownloadCallback() {

									@Override
									public String filename() {
										// File name offered to the browser, for example version
										// "1.2" gives desktop_1.2.zip.
										return "desktop_" + version + ".zip";
									}

									@Override
									public void service(OutputStream os) {
										// The path is resolved when the download is served, for
										// example release folder /r and version 1.2 give
										// /r/1.2/desktop.zip.
										File f = new File(releasedirectory() + "/" + version + "/desktop.zip");
										try (InputStream in = new FileInputStream(f)) {
											IOUtils.copy(in, os);
										} catch (IOException e) {
											throw new UncheckedIOException(e);
										}
										
									} 
    							});

    					// Trigger the download
    					StringBuilder url = new StringBuilder();
    					// RAP handler URLs already carry a query string that names the handler,
    					// which is why dataid is appended with '&'.
    					url.append(RWT.getServiceManager().getServiceHandlerUrl(
    							"downloadDataService"));
    					JavaScriptExecutor executor = RWT.getClient().getService(JavaScriptExecutor.class);
    					// Without a JavaScriptExecutor the callback stays registered, but this
    					// click does not request it.
    					if (executor != null) {
    						url.append('&').append("dataid")
    								.append('=').append(appdownload);
    						executor.execute("window.location.href='"
    								+ url.toString() + "'");
    					}
    				}
    			});
    			
    			Link serverApp = new Link(release, SWT.NONE);
    			serverApp.setData(RWT.MARKUP_ENABLED, Boolean.TRUE);
    			serverApp.setText("<a>Download server application</a>");
    			serverApp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    			serverApp.addSelectionListener(new SelectionAdapter() {
    				// Same scheme as the desktop link, with the prefix serverrelease_ and the file
    				// server.zip.
    				final String appdownload = "serverrelease_" + RWT.getRequest().getSession().getId();
    				@Override
    				public void widgetSelected(SelectionEvent e) {
    					DataDownloadService.getInstance().addDownload(appdownload,
    							new DataDownloadService.DownloadCallback() {

									@Override
									public String filename() {
										return "server_" + version + ".zip";
									}

									@Override
									public void service(OutputStream os) {
										// For example /r/1.2/server.zip when the release folder is
										// /r.
										File f = new File(releasedirectory() + "/" + version + "/server.zip");
										try (InputStream in = new FileInputStream(f)) {
											IOUtils.copy(in, os);
										} catch (IOException e) {
											throw new UncheckedIOException(e);
										}
										
									}
    							});

    					// Trigger the download
    					StringBuilder url = new StringBuilder();
    					url.append(RWT.getServiceManager().getServiceHandlerUrl(
    							"downloadDataService"));
    					JavaScriptExecutor executor = RWT.getClient().getService(JavaScriptExecutor.class);
    					if (executor != null) {
    						url.append('&').append("dataid")
    								.append('=').append(appdownload);
    						executor.execute("window.location.href='"
    								+ url.toString() + "'");
    					}
    				}
    			});
    			
    			Link src = new Link(release, SWT.NONE);
    			src.setData(RWT.MARKUP_ENABLED, Boolean.TRUE);
    			src.setText("<a>Download source code</a>");
    			src.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    			src.addSelectionListener(new SelectionAdapter() {
    				// Same scheme again, with the prefix srcrelease_ and the file src.zip.
    				final String appdownload = "srcrelease_" + RWT.getRequest().getSession().getId();
    				@Override
    				public void widgetSelected(SelectionEvent e) {
    					DataDownloadService.getInstance().addDownload(appdownload,
    							new DataDownloadService.DownloadCallback() {

									@Override
									public String filename() {
										return "src_" + version + ".zip";
									}

									@Override
									public void service(OutputStream os) {
										// For example /r/1.2/src.zip when the release folder is
										// /r.
										File f = new File(releasedirectory() + "/" + version + "/src.zip");
										try (InputStream in = new FileInputStream(f)) {
											IOUtils.copy(in, os);
										} catch (IOException e) {
											throw new UncheckedIOException(e);
										}
										
									}
    							});

    					// Trigger the download
    					StringBuilder url = new StringBuilder();
    					url.append(RWT.getServiceManager().getServiceHandlerUrl(
    							"downloadDataService"));
    					JavaScriptExecutor executor = RWT.getClient().getService(JavaScriptExecutor.class);
    					if (executor != null) {
    						url.append('&').append("dataid")
    								.append('=').append(appdownload);
    						executor.execute("window.location.href='"
    								+ url.toString() + "'");
    					}
    				}
    			});
    		}
            
			@Override
			public void createControl(final Composite parent, String args) {
				// One column, so the name, the buttons and the release groups stack vertically.
				parent.setLayout(new GridLayout(1, true));
				
				final Subject subject = SecurityUtils.getSubject();
				// The Shiro principal of the current subject is cast to Account, so this page
				// relies on a signed-in user whose principal has that type.
				final Account acc = (Account) subject.getPrincipal();
				
				// The account name is escaped because the label renders markup
				String escapedName = String.valueOf(acc.name).replace("&", "&amp;").replace("<", "&lt;")
						.replace(">", "&gt;").replace("\"", "&quot;");
				Label accountname = new Label(parent, SWT.NONE);
				accountname.setData(RWT.MARKUP_ENABLED, true);
				// The admin marker is appended inside the same 18pt span only when isAdministrator
				// returns true.
				accountname.setText("<span style=\"font-size:18pt;\">Account name: " + escapedName + 
						(acc.isAdministrator() ? " <small>(admin)</small>" : "") + 
								"</span>");
				
				Button changePassword = new Button(parent, SWT.PUSH);
				changePassword.setText("Change password");
				changePassword.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						PasswordChangeDialog pwsd = new PasswordChangeDialog(parent.getShell());
						int res = pwsd.open();
						// Only OK with an accepted password writes to the database; Cancel, or a
						// null result from a rejected input, leaves the account unchanged.
						if (res == Dialog.OK) {
							String p = pwsd.getPassword();
							if (p != null)
								DbHelpers.AccountSetPassword(acc, p);
						}
					};
				});

				Button button = new Button(parent, SWT.PUSH);
				button.setText("Logout");

				button.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						System.out.println("logout " + subject);
				      // Logout runs only for an authenticated subject; the redirect below happens
				      // in either case.
				      if (subject.isAuthenticated()) {
				          subject.logout();
				      }
				      JavaScriptExecutor executor = RWT.getClient().getService(JavaScriptExecutor.class);
				      System.out.println(executor);
			          // Sends the browser to /admin/manager after the session is ended.
			          executor.execute("window.location.href = '/admin/manager'");
					}
				});
				
				// Non-administrators get only the name and the two buttons.
				if (!acc.isAdministrator())
					return;
				final File releases = new File(releasedirectory());
				// A missing release folder, or a path that is not a directory, adds no release
				// groups.
				if (!releases.exists() || !releases.isDirectory())
					return;
				
				// Each subdirectory becomes one group, in the order listFiles returns them without
				// sorting; plain files are skipped.
				for (File rel : releases.listFiles()) {
					if (rel.isDirectory()) {
						addDownload(parent, rel.getName());
					}
				}
				
            }
        };	
	}
	
	@Override
	public String getIdentifier() {
		// Returns null for the identifier, unlike getId, which returns "account".
		return null;
	}
}
