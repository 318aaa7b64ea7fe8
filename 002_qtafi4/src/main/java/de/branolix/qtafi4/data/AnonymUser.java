/*
 * Keeps one request's parameters for a user with no identity: write copies the first value of each
 * HTTP parameter into a map that the getters read back, while the id is fixed at "1" and the
 * request page at 1.
 */
package de.branolix.qtafi4.data;

import de.branolix.qtafi4.QMLRequest;

import java.util.HashMap;
import java.util.Map;

public class AnonymUser implements User {

	private HashMap<String, Object> parameter=new HashMap<String, Object>();
	
	@Override public String getId() {
		return "1";
	}
	@Override public int getRequestPage() {
		return 1;
	}

	/**
	 * Only the first value of a multi-valued parameter is kept, and keys seen before are
	 * overwritten.
	 */
	public void write(QMLRequest request) {
    	for (String key:request.getHttpRequest().getParameterMap().keySet()) {
    		String[] array=request.getHttpRequest().getParameterMap().get(key);
    		String v=array[0];
    		parameter.put(key, v);
    	}
	}
	
	@Override public Object getValue(String key) {
		if (parameter.containsKey(key)) return parameter.get(key);
		return "-9";
	}
	@Override public void setValue(String key, Object ob) {
		parameter.put(key, ob);
	}
	@Override public int getIntValue(String key) {
		// A stored value whose text is not an integer makes parseInt throw NumberFormatException.
		if (parameter.containsKey(key)) return Integer.parseInt(parameter.get(key).toString());
		return -9;
	}
	/**
	 * Returns the live map, so changes made through it show in later getValue calls.
	 */
	@Override public Map<String, Object> toMap() {
		return parameter;
	}
	
	public String toString(){
		return ("AnonymUser "); 
	}
}
