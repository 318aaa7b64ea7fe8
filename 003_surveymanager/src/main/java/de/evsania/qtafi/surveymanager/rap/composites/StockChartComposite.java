/*
 * Server-side composite that feeds a chart data string and a title to a client-side "StockCharts"
 * remote object drawn by stockcharts.js. The constructor registers the script once per
 * application, asks the client to load it, then creates the remote object, points it at this
 * widget's client id and sends the initial data. Each setter updates its field and pushes the
 * value to the client in the same call.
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

public class StockChartComposite extends Composite {
	private static final long serialVersionUID = 1L;

    /**
     * Name under which the client creates its counterpart object; it has to match the type the
     * loaded script provides.
     */
    private static final String REMOTE_TYPE = "StockCharts";
    private static final String REGISTER_PATH = "stockcharts/";
    private final RemoteObject remoteObject;
    
    /**
     * Default data sent by the constructor as a plain string; the title default stays on the
     * server until setTitle is called.
     */
    private String chartdata = "['data', 2, 5]";
    private String title = "Chart title";
	
	
	public StockChartComposite(Composite parent) {
		super(parent, SWT.NONE);
		registerResources();
        loadJavaScript();
        
        Connection connection = RWT.getUISession().getConnection();
        remoteObject = connection.createRemoteObject(REMOTE_TYPE);
        
        // Binds the remote object to this composite's client widget by its id.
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
        // Because the registry is application-wide, only the first instance reads stockcharts.js
        // from the classpath.
        boolean isRegistered = resourceManager.isRegistered(REGISTER_PATH + "stockcharts.js");
        if(!isRegistered) {
            try {
                ClassLoader loader = StockChartComposite.class.getClassLoader();
                InputStream inputStream = loader.getResourceAsStream("de/evsania/qtafi/surveymanager/rap/composites/stockcharts.js");
                try {
                    resourceManager.register(REGISTER_PATH + "stockcharts.js", inputStream);
                } finally {
                    inputStream.close();
                }
            } catch(IOException ioe) {
                // Wrapping the IOException unchecked makes a failed read abort the constructor.
                throw new IllegalArgumentException("Failed to load resources", ioe);
            }
        }
    }
    
    //This loads the JavaScript which was registered by the previous method. 
    private void loadJavaScript() {
        JavaScriptLoader jsLoader = RWT.getClient().getService(JavaScriptLoader.class);
        ResourceManager resourceManager = RWT.getResourceManager();
        // Resolves the registered name to a client URL, so it must run after registerResources, as
        // the constructor orders it.
        jsLoader.require(resourceManager.getLocation(REGISTER_PATH + "stockcharts.js"));
    }
}
