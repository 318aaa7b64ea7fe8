/*
 * Server-side composite that holds an HTML string shown by a client-side "Customhtml" object and
 * forwards the client's click notifications to ClickListener instances. Construction registers
 * customhtml.js once for the application, has the client load it, creates the remote object with a
 * notify handler, sends the parent id and the initial html, and then adds empty Selection and
 * DefaultSelection listeners. Those two listeners cause addListener to call remoteObject.listen
 * for "dblclick" and "singleclick", which are the two notifications the handler turns into
 * dblclick and singleclick callbacks with the element's uid.
 */
package de.evsania.qtafi.surveymanager.rap.composites;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

import org.eclipse.rap.json.JsonObject;
import org.eclipse.rap.json.JsonValue;
import org.eclipse.rap.rwt.RWT;
import org.eclipse.rap.rwt.client.service.JavaScriptLoader;
import org.eclipse.rap.rwt.remote.Connection;
import org.eclipse.rap.rwt.remote.OperationHandler;
import org.eclipse.rap.rwt.remote.RemoteObject;
import org.eclipse.rap.rwt.service.ResourceManager;
import org.eclipse.rap.rwt.widgets.WidgetUtil;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;

/*
 * This composite class is widget that is used on the server side.
 * It is responsible for registering and loading the required JavaScript resources.
 */
public class HTMLComposite extends Composite {
  
	private static final long serialVersionUID = 1L;

	private static final String REMOTE_TYPE = "Customhtml";
    private static final String REGISTER_PATH = "customhtml/";
    
    /**
     * Created in the constructor and destroyed in dispose; subclasses may send more properties
     * through it.
     */
    protected final RemoteObject remoteObject;
    protected String html = "<h1></h1>";
    /**
     * Vector allows duplicates, so the same listener registered twice receives each click twice,
     * and one removal leaves the other copy in place.
     */
    protected List<ClickListener> listeners = new Vector<ClickListener>();

    public HTMLComposite(final Composite parent, final int parentStyle) {
        super(parent, parentStyle);
        
        registerResources();
        loadJavaScript();
        
        Connection connection = RWT.getUISession().getConnection();
        remoteObject = connection.createRemoteObject(REMOTE_TYPE);
        
        remoteObject.setHandler( new OperationHandler() {
            // Client-side property changes are dropped, so the server's html field is the only
            // copy kept.
            public void handleSet(final JsonObject properties) { }
            public void handleNotify(final String event, final JsonObject properties) {
            	if (event.equals("dblclick")) {
            		for( ClickListener l : listeners ) {
	            		   // When the notification has no uid, every listener is skipped and the
	            		   // event is silently lost.
	            		   JsonValue uid = properties.get("uid");
	            		   if ( uid != null ) l.dblclick(uid.asString());
	            	}
            		return;
            	}
            	// Reached only for names other than "dblclick"; anything besides "singleclick"
            	// falls through with no effect.
            	if (event.equals("singleclick")) {
            		for( ClickListener l : listeners ) {
           		   JsonValue uid = properties.get("uid");
           		   if ( uid != null ) l.singleclick(uid.asString());
            	}
            	return;
            	}
            }
            
            public void handleCall(final String method, final JsonObject properties) {}
        });
        
        remoteObject.set("parent", WidgetUtil.getId(this));
        remoteObject.set("html", html);
        
        // The handlers are empty. Adding them maps Selection to "dblclick" and DefaultSelection to
        // "singleclick", so both remote event types get switched on during construction.
        addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
            }});
        addListener(SWT.DefaultSelection, new Listener() {
            public void handleEvent(Event e) {
            }});
    }
    
    public void addClickListener( ClickListener listener ) {
        listeners.add( listener );
    }
    
    public void removeClickListener( ClickListener listener ) {
        listeners.remove( listener );
    }
    
    @Override
    public void addListener(int eventType, Listener listener) {
        // The before and after check sends listen only on the transition from no listener to the
        // first. Adding a third DefaultSelection listener, for example, changes nothing on the
        // client.
        boolean waslistening = isListening(eventType);
        super.addListener(eventType, listener);
        boolean islistening = isListening(eventType);
        
        String remoteType = eventTypeToString(eventType);
        if( (remoteType != null) && (!waslistening && islistening) ) {
            remoteObject.listen(remoteType, true);
        }
    }
    
    /**
     * Every type except SWT.Selection maps to "singleclick"; the result is never null.
     */
    String eventTypeToString(int event) {
        if(event == SWT.Selection) {
            return "dblclick";
        }
        return "singleclick";
    }
    
    public String getHtml() {
        return html;
    }
    
    public void setHtml(final String html) {
        this.html = html;
        // The client gets the new value in the same call, and getHtml reads the field without a
        // round trip.
        remoteObject.set("html", this.html);
    }
    
    public void scrollTo(final String uid) {
    	// The uid is pushed as a one-off property and kept nowhere on the server.
    	remoteObject.set("scrollTo", uid);
    }
    
    protected void registerResources() {
    	ResourceManager resourceManager = RWT.getResourceManager();
        // Registration is per application, so instances after the first skip reading
        // customhtml.js.
        boolean isRegistered = resourceManager.isRegistered(REGISTER_PATH + "customhtml.js");
        if(!isRegistered) {
            try {
                ClassLoader loader = HTMLComposite.class.getClassLoader();
                InputStream inputStream = loader.getResourceAsStream("de/evsania/qtafi/surveymanager/rap/composites/customhtml.js");
                try {
                    resourceManager.register(REGISTER_PATH + "customhtml.js", inputStream);
                } finally {
                    inputStream.close();
                }
            } catch(IOException ioe) {
                // Rethrown unchecked, so a read failure surfaces from the constructor.
                throw new IllegalArgumentException("Failed to load resources", ioe);
            }
        }
    }
    
    protected void loadJavaScript() {
        JavaScriptLoader jsLoader = RWT.getClient().getService(JavaScriptLoader.class);
        ResourceManager resourceManager = RWT.getResourceManager();
        // The location resolves only for a registered name, which is why the constructor calls
        // registerResources first.
        jsLoader.require(resourceManager.getLocation(REGISTER_PATH + "customhtml.js"));
    }
    
    //As the internal layout is used, the layout will throw an exception if one tries to replace it
    @Override
    public void setLayout(final Layout layout) {
        throw new UnsupportedOperationException("Cannot change internal layout");
    }
    
    //The composite also needs to dispose its remote object 
    @Override
    public void dispose() {
        // Destroying the remote object first removes the client counterpart before the widget is
        // disposed.
        remoteObject.destroy();
        super.dispose();
    }

}
