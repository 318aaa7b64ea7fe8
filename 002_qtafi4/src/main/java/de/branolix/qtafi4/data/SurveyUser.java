/*
 * Holds one survey user's state under a fixed id. write takes the page navigation out of a
 * request, records the locale language, then copies every raw HTTP parameter into the map.
 * getRequestPage later decides from that state which page to serve.
 */
package de.branolix.qtafi4.data;

import de.branolix.qtafi4.QMLRequest;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SurveyUser implements Serializable, User {
    private static final long serialVersionUID = 1L;

    public final static String PAGE        = "__page";                 // Current page the user wants to access
    public final static String REQUESTPAGE = "__requestpage";          // The page the user wants to access
    public final static String MAXPAGE     = "__maxpage";              // The last page the user accesses

    public final String id;
    protected HashMap<String, Object> parameter = new HashMap<String, Object>();
    /**
     * A negative value means the last request named no page, and each write call resets it.
     */
    protected int requestpage=0;


    public SurveyUser(String id) {
    	this.id=id;
    }
    @Override public String getId() {
    	return id;
    }
	public void setRequestPage(int requestpage) {
		this.requestpage = requestpage;
	}
	@Override public int getRequestPage() {
		// Example: after a write without __requestpage this holds -9, so the result is
		// __lastaccessedpage when it is above 0 and otherwise 2; an absent key also gives 2,
		// because getIntValue returns -9 for it.
		if (requestpage<0) {  // No requestpage, so take the last page that was accessed
			if (getIntValue("__lastaccessedpage")>0)
				return getIntValue("__lastaccessedpage");
			else
				return 2;
		}
		return requestpage;
	}
 
	public Set<String> getNames() {
		return parameter.keySet();
	}
	
	public Object getValue(String key) {
		if (parameter.containsKey(key)) return parameter.get(key);
		return "-9";
	}

	public void setValue(String key, Object ob) {
		parameter.put(key, ob);
	}
	
    /**
     * Order matters: PAGE first gets an Integer, but when the request carries __page the loop
     * below replaces it with the raw String, so an Integer stays under PAGE only as -9 for a
     * missing parameter. A non-numeric __requestpage or __page makes parseInt throw
     * NumberFormatException.
     */
    public void write(QMLRequest request) {
		if (request.getHttpRequest().getParameter(REQUESTPAGE)!=null)
			setRequestPage(Integer.parseInt(request.getHttpRequest().getParameter(REQUESTPAGE).toString()));
		else
			setRequestPage(-9);
		if (request.getHttpRequest().getParameter(PAGE)!=null)
			setValue(PAGE, Integer.parseInt(request.getHttpRequest().getParameter(PAGE).toString()));
		else
			setValue(PAGE, -9);
		if (request.getLocale()!=null)
			setValue("__language", request.getLocale().getLanguage());
		else
			setValue("__language", -9);
    	for (String key:request.getHttpRequest().getParameterMap().keySet()) {
    		String[] array=request.getHttpRequest().getParameterMap().get(key);
    		String v=array[0];
    		parameter.put(key, v);
    	}
	}



	public int getIntValue(String key) {
		if (parameter.containsKey(key)) return Integer.parseInt(parameter.get(key).toString());
		return -9;
	}
	public Map<String, Object> toMap() {
		return parameter;
	}
	
	public String toString(){
		return ("SurveyUser "+id); 
	}

	
}
