/*
 * Server-side composite that shows an HTML string inside a client-side "Editorhtmlcomposite"
 * remote object and relays the client's click notifications to ClickListener objects. The
 * constructor registers and loads editorhtmlcomposite.js, creates the remote object, installs a
 * handler for its notify operations, sends the parent id and the initial html, and then adds two
 * empty SWT listeners whose only effect is to make addListener switch on remote listening. setHtml
 * and scrollTo push values to the client, and incoming "dblclick" and "singleclick" notifications
 * carry a uid that is handed to each listener in the list.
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
 * This is a customized HTMLComposite for the SurveyManager.
 */
public class EditorHTMLComposite extends Composite {
  
	private static final long serialVersionUID = 1L;

	private static final String REMOTE_TYPE = "Editorhtmlcomposite";
    private static final String REGISTER_PATH = "editorhtmlcomposite/";
    
    /**
     * Shared with subclasses; created once in the constructor and destroyed in dispose.
     */
    protected final RemoteObject remoteObject;
    protected String html = "<h1></h1>";
    /**
     * The notify handler reads this list, so a listener added twice is called twice per event, and
     * removeClickListener drops only one of those entries.
     */
    protected List<ClickListener> listeners = new Vector<ClickListener>();

    public EditorHTMLComposite(final Composite parent, final int parentStyle) {
        super(parent, parentStyle);
        
        registerResources();
        loadJavaScript();
        
        Connection connection = RWT.getUISession().getConnection();
        remoteObject = connection.createRemoteObject(REMOTE_TYPE);
        
        remoteObject.setHandler( new OperationHandler() {
            // Property changes from the client are ignored, so html keeps whatever the server last
            // set.
            public void handleSet(final JsonObject properties) { }
            public void handleNotify(final String event, final JsonObject properties) {
            	if (event.equals("dblclick")) {
            		for( ClickListener l : listeners ) {
	            		   // A notification without a "uid" property reaches no listener; the
	            		   // lookup gives the same result on each pass of the loop.
	            		   JsonValue uid = properties.get("uid");
	            		   if ( uid != null ) l.dblclick(uid.asString());
	            	}
            		// Returning here ends handling after the dblclick branch; an event name other
            		// than the two handled ones does nothing.
            		return;
            	}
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
        
        // These listeners do nothing themselves. Through addListener, Selection maps to "dblclick"
        // and DefaultSelection to "singleclick", so remoteObject.listen is sent for both and the
        // client is told to report those events.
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
        // Listening state is compared before and after the add, so listen is sent only when the
        // first listener of a type arrives. A second Selection listener, for example, sends
        // nothing further.
        boolean waslistening = isListening(eventType);
        super.addListener(eventType, listener);
        boolean islistening = isListening(eventType);
        
        String remoteType = eventTypeToString(eventType);
        if( (remoteType != null) && (!waslistening && islistening) ) {
            remoteObject.listen(remoteType, true);
        }
    }
    
    /**
     * Any type other than SWT.Selection maps to "singleclick", so adding a listener of any other type
     * turns on single-click notifications.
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
        // The new value is sent at once, and the getter returns it from the field without asking
        // the client.
        remoteObject.set("html", this.html);
    }
    
    public void scrollTo(final String uid) {
    	// The uid is sent as a "scrollTo" property and is not stored on the server.
    	remoteObject.set("scrollTo", uid);
    }
    
    protected void registerResources() {
    	ResourceManager resourceManager = RWT.getResourceManager();
        // The registry is shared by the whole application, so only the first instance reads
        // editorhtmlcomposite.js from the classpath.
        boolean isRegistered = resourceManager.isRegistered(REGISTER_PATH + "editorhtmlcomposite.js");
        if(!isRegistered) {
            try {
                ClassLoader loader = HTMLComposite.class.getClassLoader();
                InputStream inputStream = loader.getResourceAsStream("de/evsania/qtafi/surveymanager/rap/composites/editorhtmlcomposite.js");
                try {
                    resourceManager.register(REGISTER_PATH + "editorhtmlcomposite.js", inputStream);
                } finally {
                    inputStream.close();
                }
            } catch(IOException ioe) {
                // Rethrowing unchecked lets a failed read escape the constructor without a checked
                // exception in its signature.
                throw new IllegalArgumentException("Failed to load resources", ioe);
            }
        }
    }
    
    protected void loadJavaScript() {
        JavaScriptLoader jsLoader = RWT.getClient().getService(JavaScriptLoader.class);
        ResourceManager resourceManager = RWT.getResourceManager();
        // This depends on registration having happened first; the constructor calls
        // registerResources before this method.
        jsLoader.require(resourceManager.getLocation(REGISTER_PATH + "editorhtmlcomposite.js"));
    }
    
    //As the internal layout is used, the layout will throw an exception if one tries to replace it
    @Override
    public void setLayout(final Layout layout) {
        throw new UnsupportedOperationException("Cannot change internal layout");
    }
    
    //The composite also needs to dispose its remote object 
    @Override
    public void dispose() {
        // The client object is destroyed before the widget, while the remote object is still
        // usable.
        remoteObject.destroy();
        super.dispose();
    }

}
