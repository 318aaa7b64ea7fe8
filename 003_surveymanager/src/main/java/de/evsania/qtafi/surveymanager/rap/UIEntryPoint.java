/*
 * Builds the browser UI with Eclipse RAP: a header (logo, breadcrumb links, page title, account
 * links, language combo) above a center area that shows one page at a time. Pages come from
 * contributions registered by id in the constructor. Navigation arrives either from browser
 * history states of the form "id|args", which the listener splits, or from the language combo;
 * both go through selectContribution, which shows login to an unauthenticated subject. activate
 * then swaps the center page and refreshes the header. createContents must build the widgets
 * before the first selectContribution, because activate writes to crumblist, title, accountinfo
 * and centerArea.
 */
package de.evsania.qtafi.surveymanager.rap;

import de.evsania.qtafi.surveymanager.auth.Account;
import de.evsania.qtafi.surveymanager.lang.Messages;
import de.evsania.qtafi.surveymanager.model.Breadcrumb;
import de.evsania.qtafi.surveymanager.rap.pages.AccountContribution;
import de.evsania.qtafi.surveymanager.rap.pages.AdministrationContribution;
import de.evsania.qtafi.surveymanager.rap.pages.DataViewContribution;
import de.evsania.qtafi.surveymanager.rap.pages.EditorContribution;
import de.evsania.qtafi.surveymanager.rap.pages.HomeContribution;
import de.evsania.qtafi.surveymanager.rap.pages.LogPageContribution;
import de.evsania.qtafi.surveymanager.rap.pages.LoginContribution;
import de.evsania.qtafi.surveymanager.rap.pages.ProjectContribution;
import de.evsania.qtafi.surveymanager.rap.pages.ReportContribution;
import de.evsania.qtafi.surveymanager.rap.pages.UsersContribution;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.eclipse.rap.rwt.RWT;
import org.eclipse.rap.rwt.application.AbstractEntryPoint;
import org.eclipse.rap.rwt.client.service.BrowserNavigation;
import org.eclipse.rap.rwt.client.service.BrowserNavigationEvent;
import org.eclipse.rap.rwt.client.service.BrowserNavigationListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class UIEntryPoint extends AbstractEntryPoint implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Pixel height of the header row, applied as its GridData heightHint.
	 */
	private static final int HEADER_HEIGHT = 88;

	private Composite centerArea;
	private Composite headerArea;

	/**
	 * Id and args of the last page opened while authenticated; the language combo reopens that
	 * page with them.
	 */
	private String contributionId;
	private String contributionArgs;

	private Label crumblist;
	
	private Label title;
	/**
	 * Filled by initLanguages while the header is built; combo item indexes equal indexes into
	 * this array.
	 */
	private Language[] languages;
	/**
	 * Index into languages of the chosen language; 0 is the null-locale "default" entry, and the
	 * combo selects this index when it is built.
	 */
	private int langIdx ;
	private Label accountinfo;
	
	
	 /**
	  * Pairs a locale with the name shown for it; a null locale stands for the "default" entry.
	  */
	 private final class Language {
	      public final String name;
	      public final Locale locale;

	      public Language(final Locale locale) {
	       
	        if(locale==null){
	        	this.name = "default";
	        }
	        else {
	        	// Names the locale in its own language, so Locale.GERMANY is named in German.
	        	this.name = locale.getDisplayName( locale );
	         }
	        this.locale = locale;
	      }
	  }
	  
	  
	UIPages pages = new UIPages();
	

	/**
	 * Registers the pages before any widget exists, so the lookups by id in createContents and the
	 * history listener can find them.
	 */
	public UIEntryPoint() {
		pages.registerPage(new HomeContribution());
		pages.registerPage(new AccountContribution());
		pages.registerPage(new LoginContribution());
		pages.registerPage(new EditorContribution());
		pages.registerPage(new ProjectContribution());
		pages.registerPage(new DataViewContribution());
		pages.registerPage(new ReportContribution());
		pages.registerPage(new UsersContribution());
		pages.registerPage(new AdministrationContribution());
		pages.registerPage(new LogPageContribution());
	
		langIdx=0;
	}

	@Override
	protected Shell createShell(Display display) {
		Shell shell = super.createShell(display);
		FillLayout baseLayout = new FillLayout();
		// Leaves 150 pixels of margin above and below the filled content.
		baseLayout.marginHeight = 150;
		shell.setLayout(baseLayout);
		return shell;
	}

	/**
	 * Builds the widgets, hooks browser history, then opens the account page, or login if the
	 * subject is not authenticated.
	 */
	protected void createContents(Composite parent) {
		parent.setLayout(new FillLayout(SWT.VERTICAL));
		ScrolledComposite scrolledArea = createScrolledArea(parent);
		Composite content = createContent(scrolledArea);
		scrolledArea.setContent(content);

		attachHistoryListener();
		
		selectContribution(pages.getContribution("account"), "");
	}

	private void attachHistoryListener() {
		BrowserNavigation history = 
				RWT.getClient().getService( BrowserNavigation.class );
		// Without the service, back and forward are not handled and activate pushes no states.
		if( history != null ) {
		    history.addBrowserNavigationListener( new BrowserNavigationListener() {
		      public void navigated(BrowserNavigationEvent event) {
		    	  String evet = event.getState();
		    	  
		    	  // state has the form "<page id>|<args>"
		    	  int arg = evet.indexOf("|");
		    	  
		    	  String cont;
		    	  String args;
		    	  
		    	  // No separator means the whole state is the page id. For "project|42", arg is 7,
		    	  // so cont is "project" and args is "42"; only the first "|" splits, so "a|b|c"
		    	  // gives args "b|c".
		    	  if(arg < 0){
		    		  cont=evet;
		    		  args="";
		    	  }
		    	  else{
		    		  cont=evet.substring(0,arg);
		    		  args = evet.substring(arg+1);
		    	  }
		    	  
		    	  UIPageContribution contribution = pages.getContribution(cont);
		    	  selectContribution( contribution, args );
		      }
		    } );
		  }
	}

	

	/**
	 * The authentication check comes before the null check, so any request from an unauthenticated
	 * subject shows login. contributionId and contributionArgs are then left unchanged, so a
	 * language switch returns to the last page opened while authenticated.
	 */
	private void selectContribution(UIPageContribution contribution, String args) {
		
      Subject sub = SecurityUtils.getSubject();
      if(!sub.isAuthenticated()){
    	      UIPageContribution login = pages.getContribution("login");
    	    activate(login, "");  
    	      return;
    	  
      }   
      
	   // A null contribution is only reported on stdout, and the current page stays.
	   if( contribution == null ) {
	      System.out.println("contribution not found ");
	      return;
	    }
	   
      contributionId = contribution.getId();
      contributionArgs = args;
	 
	    activate( contribution, args );
	  
	}

	/**
	 * If createPage returns null, nothing changes, not even history. Otherwise it pushes a history
	 * state, disposes the old page object and every center widget, builds the new page under a
	 * titled composite from UIPages.initPage, then refreshes the header. args must not be null,
	 * because its length is read.
	 */
	private void activate(UIPageContribution contribution, String args){
		UIPage page = contribution.createPage();
		 if( page != null ) {
		      BrowserNavigation history 
		      = RWT.getClient().getService( BrowserNavigation.class );
		      if( history != null ) {
		    	  // Writes the same "id|args" or bare "id" format that the history listener
		    	  // parses.
		    	  if(args.length()>0){
		    		  history.pushState( contribution.getId() + "|" + args, contribution.getTitle() );
		    	  }else{
		    		  
		    		  history.pushState( contribution.getId(), contribution.getTitle() );
		    	  }
		      }
		      
		      // centerArea's data slot holds the current UIPage, so the previous page gets its
		      // dispose call before its widgets go.
		      UIPage prev = (UIPage) centerArea.getData();
		      if(prev !=null){
		    	
		    	  prev.dispose();
		    	
		      }
		      // Empties centerArea so that initPage's composite is its only child.
		      Control[] controls = centerArea.getChildren();
		      for( Control child : controls ) {
		        child.dispose();
		      }
		     
		      
		      Composite contentComp = UIPages.initPage(contribution.getTitle() , centerArea);
		      
		      
		      centerArea.setData(page);
		      
		      page.createControl( contentComp, args );
		      
		        // Crumbs are read only after createControl has run with args.
		        updateBreadCrumb(page.getCrumbs());
		      
		      // The page title is wrapped in italics. It is escaped for the markup label, so an "&" or
		      // "<" in a project name shows as it is.
		      title.setText("<i>" + StringEscapeUtils.escapeXml10(contribution.getTitle()) + "</i>");
		      
		      // The new texts can change the header widget sizes, so the header is laid out again
		      // before the center area.
		      updateAccountInfo();
		      headerArea.layout(true, true);

		      centerArea.layout( true, true );
		    }
	}
	
	/**
	 * The minimum size equals the primary monitor's bounds, so scroll bars appear when the view is
	 * smaller than that; the expand flags stretch the content when it is larger.
	 */
	private ScrolledComposite createScrolledArea( Composite parent ) {
		ScrolledComposite result =  
				new ScrolledComposite( parent, 
						SWT.H_SCROLL | SWT.V_SCROLL  );
		result.setMinHeight( Display.getCurrent().getPrimaryMonitor().getBounds().height);
		result.setMinWidth(  Display.getCurrent().getPrimaryMonitor().getBounds().width);
		result.setExpandVertical( true );
		result.setExpandHorizontal( true );
		return result;
	}

	private Composite createContent( ScrolledComposite scrolledArea ) {
		Composite comp = new Composite( scrolledArea, SWT.NONE );
		// Chooses the RWT theme variant "bg-dark" for this composite.
		comp.setData( "org.eclipse.rap.rwt.customVariant", "bg-dark" );
		GridLayout mainLayout = new GridLayout();
		mainLayout.numColumns = 1;
		GridData headerData = new GridData( GridData.FILL_HORIZONTAL );
		// Header and content stack in one column. The header fills the width, HEADER_HEIGHT high.
		headerData.heightHint = HEADER_HEIGHT;
		comp.setLayout( mainLayout );
		Composite header = createHeader( comp );
		header.setSize( 20, HEADER_HEIGHT );
		header.setLayoutData( headerData );
		GridData contentData = new GridData( GridData.FILL_BOTH );
		Composite content = new Composite( comp, SWT.BORDER );
		
		content.setLayout(mainLayout );
		content.setLayoutData( contentData );
		// The slot that activate empties and refills.
		centerArea = createCenterArea( content );
		return comp;
	}

	/**
	 * A four-column grid: the logo spans two rows, then the breadcrumb and title block, then a
	 * right column with account info above the language combo. initLanguages runs first because
	 * the combo reads the array.
	 */
	private Composite createHeader( Composite parent ) {
		Composite comp = new Composite( parent, SWT.BORDER | 1 );
		initLanguages(parent.getDisplay());
		// Children inherit the header background.
		comp.setBackgroundMode( SWT.INHERIT_DEFAULT );
		comp.setLayout( new GridLayout(1, false) );
		
		headerArea = new Composite(comp, SWT.NONE);
		headerArea.setLayout(new GridLayout(4,false));
		headerArea.setLayoutData(new GridData(GridData.FILL_BOTH));		
		
		createLogo( headerArea );

		createHeadContent(headerArea);
		
		Composite headerAreaRight = new Composite(headerArea, SWT.NONE);
		headerAreaRight.setLayout(new GridLayout(1,false));
		headerAreaRight.setLayoutData(new GridData(SWT.RIGHT,SWT.TOP, false, true));
		
		createAccountInfo( headerAreaRight );
		createLanguageCombo( headerAreaRight );
		
		return comp;
	}
	
	void createAccountInfo(final Composite parent){
		
		accountinfo = new Label( parent, SWT.NONE);
		accountinfo.setLayoutData( new GridData( SWT.RIGHT, SWT.TOP , false, true)  );
		// Markup lets setText take the HTML links that updateAccountInfo builds.
		accountinfo.setData("org.eclipse.rap.rwt.markupEnabled", true);
		accountinfo.setText("");
		
	}
	
	/**
	 * Always starts with a Home link, then adds one "> " link per crumb to "#" plus the crumb
	 * link, a fragment the history listener parses. Link and name are XML-escaped: a crumb with
	 * link "project|42" and name "A&B" adds an anchor to "#project|42" with text "A&amp;B".
	 */
	void updateBreadCrumb(Breadcrumb []crumbs){
		
		StringBuffer buf = new StringBuffer();
		buf.append("<a href=\"/admin/manager#home\" >" + Messages.get().Home_Title+ "</a> ");
		
		for(Breadcrumb c: crumbs){
			buf.append("> <a href=\"/admin/manager#" + StringEscapeUtils.escapeXml10(c.link) + "\" >" + StringEscapeUtils.escapeXml10(c.name) + "</a> ");
		}
	
		crumblist.setText(buf.toString());
		
	}
	
	
	/**
	 * The principal is cast to Account and shown by toString as a link to the account page, plus
	 * an admin panel link when isAdministrator is true. The text is empty for an unauthenticated
	 * subject.
	 */
	void updateAccountInfo(){
		Subject subject = SecurityUtils.getSubject();
		if(subject.isAuthenticated()){
		Account account = (Account)SecurityUtils.getSubject().getPrincipal();
		
		accountinfo.setText(Messages.get().Account_Title + ": " + "<a href=\"/admin/manager#account\">" + account.toString() + "</a>" + (account.isAdministrator() ? " | <a href=\"/admin/manager#administration\" >Admin panel</a>" : ""));
		}else{
			accountinfo.setText("");
		}
	}
	
	
	private Composite createCenterArea( Composite parent ) {
		
		Composite centerArea = new Composite( parent, SWT.NONE );
		centerArea.setLayout( new GridLayout() );
		centerArea.setLayoutData( new GridData( GridData.FILL_BOTH ) );
		return centerArea;
	}

	private void createLogo( Composite headerArea ) {
		
		// widthHint reserves 250 pixels for the logo, and verticalSpan 2 lets it fill two rows. If
		// the resource is missing, getImage returns null and the label shows no image.
		Label logoLabel =new Label( headerArea, SWT.NONE );
		GridData griddata = new GridData( SWT.LEFT, SWT.TOP, false, false  );
		griddata.widthHint = 250;
		griddata.verticalSpan = 2;
		logoLabel.setLayoutData( griddata );
		Image logo = getImage(headerArea.getDisplay(), "etf-logo.gif");
		logoLabel.setImage(logo);
	}
	
	private void createHeadContent(Composite headerComp){
		
		Composite middleHead = new Composite( headerComp, SWT.NONE );
		middleHead.setLayoutData( new GridData( GridData.FILL_BOTH));
		middleHead.setLayout( new GridLayout(1, true) );
		
		// Until the first page sets its crumbs, the list shows only the Home link.
		crumblist = new Label(middleHead, SWT.NONE);
		crumblist.setData("org.eclipse.rap.rwt.markupEnabled", true);
		
		
		GridData gdc = new GridData(GridData.FILL_HORIZONTAL);
		gdc.heightHint = 40;
		gdc.grabExcessVerticalSpace = true;
		crumblist.setLayoutData(gdc);
		
		crumblist.setText("<a href=\"/admin/manager#home\">"+Messages.get().Home_Title + "</a>");
		
		// Stays empty until activate writes the escaped title in italics; the "pageHeadline"
		// variant styles it.
		title = new Label( middleHead, SWT.NONE);
		title.setData("org.eclipse.rap.rwt.markupEnabled", true);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 300;
		
		title.setLayoutData(gd);
		title.setData( "org.eclipse.rap.rwt.customVariant", "pageHeadline" );
}
	
	/**
	 * Items are added in the order of languages, so the selection index is also the array index. A
	 * real locale shows its language code, such as "de"; the null entry shows "default".
	 */
	private void createLanguageCombo(Composite headerComp){
		 final Combo languageSelect = new Combo(headerComp, SWT.READ_ONLY );
		
		GridData comboData = new GridData( SWT.RIGHT, SWT.TOP, true, true  );
		languageSelect.setLayoutData( comboData );
		  
	      for( int i = 0; i < languages.length; i++ ) {
	          if(languages[i].locale !=null){
	        	  languageSelect.add(languages[i].locale.getLanguage());
	          }
	          else{
	        	  languageSelect.add(languages[i].name);
	          }
	      }
	      
	      languageSelect.select(langIdx);
	      
	      languageSelect.addSelectionListener(new SelectionAdapter(){

				public void widgetSelected(SelectionEvent e) {
					langIdx = languageSelect.getSelectionIndex();
					// The locale is set before the page is rebuilt, so the rebuilt page is created
					// under it; the default entry passes a null locale.
					RWT.setLocale(languages[languageSelect.getSelectionIndex()].locale);
					// rebuild the current page in the new locale
					selectContribution(pages.getContribution(contributionId), contributionArgs);
				}
			});
		
	}
	
	  /**
	   * Loads "resources/" plus name through this class's loader and returns null if the resource
	   * is absent. The stream is closed even if creating the Image throws, and a failure to close
	   * is ignored.
	   */
	  public static Image getImage( Display display, String name ) {
	    ClassLoader classLoader = UIEntryPoint.class.getClassLoader();
	    InputStream inputStream 
	      = classLoader.getResourceAsStream( "resources/" + name );
	    Image result = null;
	    if( inputStream != null ) {
	      try {
	        result = new Image( display, inputStream );
	      } finally {
	        try {
	          inputStream.close();
	        } catch( IOException e ) {
	          // Nothing to do
	        }
	      }
	    }
	    return result;
	  }
	
	  /**
	   * The order of this array fixes the combo order and the indexes that langIdx stores; index 0
	   * is the null-locale entry.
	   */
	  private void initLanguages( Device device ) {
	    languages = new Language[] {
	    	new Language( null ),
	        new Language( Locale.US ),
	        new Language( Locale.GERMANY ),
	        new Language( new Locale("ru") ),
            new Language( new Locale("ar") )
	    };
	    
	  }

}
