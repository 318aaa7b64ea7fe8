/*
 * Builds the login page: name and password fields, a remember-me checkbox and a submit button in a
 * three-column grid. Pressing Enter in the password field or clicking submit calls login with the
 * current field texts, but only the button shows an error box when login returns false. The
 * rememberMe field is shared between the checkbox listener and login. login builds a Shiro web
 * subject from the current RAP request and response and binds it to the thread. It then
 * authenticates and, once the subject is authenticated, sends the browser to /admin/manager#home
 * through JavaScriptExecutor.
 */
package de.evsania.qtafi.surveymanager.rap.pages;

import de.evsania.qtafi.surveymanager.lang.Messages;
import de.evsania.qtafi.surveymanager.model.Breadcrumb;
import de.evsania.qtafi.surveymanager.rap.UIPage;
import de.evsania.qtafi.surveymanager.rap.UIPageContribution;
import de.evsania.qtafi.surveymanager.rap.UIPages;

import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.apache.shiro.web.subject.WebSubject;
import org.eclipse.rap.rwt.RWT;
import org.eclipse.rap.rwt.client.service.JavaScriptExecutor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

public class LoginContribution implements UIPageContribution {
  
  private static final long serialVersionUID = 1L;
  /**
   * Written by the checkbox listener and read when the token is built. It belongs to the
   * contribution, so every page created from this instance shares it.
   */
  private boolean rememberMe = false;

  public LoginContribution() {
  }

  @Override
  public String getId() {
    return "login";
  }

  @Override
  public String getTitle() {
    return Messages.get().Login_Title;
  }

  @Override
  public UIPage createPage() {

    return new UIPage() {

      @Override
      public Breadcrumb[] getCrumbs() {
        return new Breadcrumb[] { new Breadcrumb(Messages.get().Login_Title, "login") };
      }

      @Override
      public void dispose() {
      }

      @Override
      public void createControl(Composite parent, String arg1) {
        parent.setLayout(UIPages.createMainLayout(1));
        parent.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, true, false));

        Composite composite = new Composite(parent, SWT.BORDER);
        composite.setData(RWT.CUSTOM_VARIANT, "bg-light");
        
        composite.setLayoutData(UIPages.createFillData());
        // Labels take one column and the text fields span two, giving one row per field in the
        // three-column grid.
        composite.setLayout(UIPages.createGridLayout(3, false, true, true));

        // set the size explicitly
        composite.setSize(400, composite.getSize().y);

        GridData labelGrid = new GridData(SWT.CENTER, SWT.TOP, false, false);
        labelGrid.widthHint = 200;
        
        final Label nameLbl = new Label(composite, SWT.NONE);
        nameLbl.setText(Messages.get().Login_Name);
        nameLbl.setBackground(composite.getBackground());
        nameLbl.setLayoutData(labelGrid);
        
        final Text name = new Text(composite, SWT.BORDER | SWT.SINGLE);
        GridData gridData = new GridData(SWT.CENTER, SWT.TOP, false, false);
        gridData.horizontalSpan = 2;
        gridData.minimumWidth = 400;
        gridData.widthHint = 300;
        name.setLayoutData(gridData);
        
        // set the size explicitly (see above)
        name.setSize(400, name.getSize().y);

        final Label passLbl = new Label(composite, SWT.NONE);
        passLbl.setText(Messages.get().Login_Password);
        passLbl.setBackground(composite.getBackground());
        passLbl.setLayoutData(labelGrid);

        final Text password = new Text(composite, SWT.PASSWORD | SWT.BORDER);
        GridData pgridData = new GridData(SWT.CENTER, SWT.TOP, false, false);
        pgridData.horizontalSpan = 2;
        pgridData.minimumWidth = 400;
        pgridData.widthHint = 300;
        password.setLayoutData(pgridData);
        // Uses the name field's height, so both fields are sized alike.
        password.setSize(400, name.getSize().y);
        
        // DefaultSelection fires when Enter is pressed. The boolean result of login is dropped
        // here, so a failed login from the keyboard shows no message box.
        password.addListener(SWT.DefaultSelection, new Listener() {
					
					@Override
					public void handleEvent(Event event) {
						login(name.getText(), password.getText());
					}
				});
        
        final Button btnRemember = new Button(composite, SWT.CHECK);
        btnRemember.setBackground(composite.getBackground());
        // The checkbox takes one column and submit spans two, completing the last row of three.
        btnRemember.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        btnRemember.setText(Messages.get().Login_Remember);
        btnRemember.addSelectionListener(new SelectionAdapter() {
          public void widgetSelected(SelectionEvent e) {
            rememberMe = btnRemember.getSelection();
          }
        });

        final Button submit = new Button(composite, SWT.PUSH);
        submit.setText(Messages.get().Login_Button_Submit);
        submit.setLayoutData(new GridData(SWT.RIGHT, GridData.CENTER, false, false, 2, 1));

        submit.addListener(SWT.Selection, new Listener() {
          @Override
          public void handleEvent(Event e) {
            // The listener is registered only for SWT.Selection, so this case is the only one that
            // runs.
            switch (e.type) {
            case SWT.Selection:
            	boolean loginSuccess = login(name.getText(), password.getText());
              
              if (!loginSuccess) {
                MessageBox mb = new MessageBox(parent.getShell(), SWT.ICON_ERROR);
                mb.setMessage(Messages.get().Login_Message_Invalid);
                mb.setText(Messages.get().Login_Message_Invalid_Title);
                mb.open();
              }
              break;
            }
          }
        });

      }
    };
  }
  
  /**
   * Returns true, when the login process was successful, false otherwise.
   */
  private boolean login( String username, String password) {
  	// The UI thread's subject was made for an earlier request: this one answers the login's own
  	// request, so the rememberMe cookie reaches the browser.
  	Subject subject = new WebSubject.Builder(RWT.getRequest(), RWT.getResponse()).buildWebSubject();
  	// Binding makes this subject the one that Shiro's SecurityUtils returns on the current thread
  	// for the rest of the request.
  	ThreadContext.bind(subject);
  	
  	try {
    	// The third argument carries the checkbox state into Shiro's remember-me handling.
    	UsernamePasswordToken upt = new UsernamePasswordToken(username, password, rememberMe);
    	// ...with shiro
      subject.login(upt);
		} catch (UnknownAccountException ex) {
			System.out.println("unknown account");
			return false;
		} catch (IncorrectCredentialsException ex) {
			System.out.println("incorrect credentials");
			return false;
		}
  	
  	// redirect
  	if (subject.isAuthenticated() == true) {
      JavaScriptExecutor executor
		        = RWT.getClient().getService( JavaScriptExecutor.class );
		        if( executor != null ) {
	        executor.execute( "window.location.href = '/admin/manager#home'" );
	      }
    }
  	// Reached whenever neither caught exception was thrown, so true means only that those two
  	// checks passed.
  	return true;
  }

	@Override
	public String getIdentifier() {
		// Returns null, unlike the log page, whose getIdentifier matches its id.
		return null;
	}
}
