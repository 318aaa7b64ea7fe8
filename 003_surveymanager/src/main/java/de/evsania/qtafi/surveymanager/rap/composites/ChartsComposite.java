/*
 * Server-side SWT composite that mirrors a chart data string and a title onto a client-side
 * "Charts" remote object, which is drawn by a bundled script. The constructor first registers
 * charts.js with the application's resource manager, then asks the client to load it, and only
 * then creates the remote object and binds it to this widget's client id. Each setter stores its
 * value in a field and pushes it to the client in the same call, and dispose destroys the remote
 * object before the widget itself.
 */
package de.evsania.qtafi.surveymanager.rap.composites;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.rap.rwt.RWT;
import org.eclipse.rap.rwt.client.service.JavaScriptLoader;
import org.eclipse.rap.rwt.remote.Connection;
import org.eclipse.rap.rwt.remote.RemoteObject;
import org.eclipse.rap.rwt.service.ResourceManager;
import org.eclipse.rap.rwt.widgets.WidgetUtil;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;

public class ChartsComposite extends Composite {
	private static final long serialVersionUID = 1L;

    /**
     * Type name passed to createRemoteObject; the client builds its counterpart object under this
     * name.
     */
    private static final String REMOTE_TYPE = "Charts";
    private static final String REGISTER_PATH = "charts/";
    private final RemoteObject remoteObject;
    
    /**
     * Initial data, sent as a plain string by the constructor, while the default title stays on
     * the server until setTitle is called.
     */
    private String chartdata = "[2,4,5]";
    private String title = "Chart title";
	
	
	public ChartsComposite(Composite parent) {
		super(parent, SWT.NONE);
		registerResources();
        loadJavaScript();
        
        Connection connection = RWT.getUISession().getConnection();
        remoteObject = connection.createRemoteObject(REMOTE_TYPE);
        
        // Ties the remote object to this composite's client widget through its widget id.
        remoteObject.set("parent", WidgetUtil.getId(this));
        remoteObject.set("chartdata", chartdata);
	}

    public void setChartData(String data) {
        this.chartdata = data;
        remoteObject.set("chartdata", this.chartdata);
    }
    
    public void setTitle(String title) {
        this.title = title;
        remoteObject.set("title", this.title);
    }
	
	
	//Loads and registers the file containing the JavaScript which needs to load on the client side.
    private void registerResources() {
        ResourceManager resourceManager = RWT.getResourceManager();
        // The resource manager is shared by the whole application, so only the first instance
        // reads the file from the classpath and later ones skip the block.
        boolean isRegistered = resourceManager.isRegistered(REGISTER_PATH + "charts.js");
        if(!isRegistered) {
            try {
                ClassLoader loader = ChartsComposite.class.getClassLoader();
                InputStream inputStream = loader.getResourceAsStream("de/evsania/qtafi/surveymanager/rap/composites/charts.js");
                try {
                    resourceManager.register(REGISTER_PATH + "charts.js", inputStream);
                } finally {
                    inputStream.close();
                }
            } catch(IOException ioe) {
                // The checked IOException is rethrown unchecked, so a failed read aborts the
                // constructor before any remote object exists.
                throw new IllegalArgumentException("Failed to load resources", ioe);
            }
        }
    }
    
    //This loads the JavaScript which was registered by the previous method. 
    private void loadJavaScript() {
        JavaScriptLoader jsLoader = RWT.getClient().getService(JavaScriptLoader.class);
        ResourceManager resourceManager = RWT.getResourceManager();
        // getLocation turns the registered name into the URL the client fetches, so this relies on
        // registerResources having run first, as the constructor's order ensures.
        jsLoader.require(resourceManager.getLocation(REGISTER_PATH + "charts.js"));
    }
    
  //As the internal layout is used, the layout will throw an exception if one tries to replace it
    @Override
    public void setLayout(final Layout layout) {
        throw new UnsupportedOperationException("Cannot change internal layout");
    }
    
    //The composite also needs to dispose its remote object 
    @Override
    public void dispose() {
        remoteObject.destroy();
        super.dispose();
    }

}
