/*
 * Common view of a request's user: an id, a requested page, and keyed values with an integer
 * getter.
 */
package de.branolix.qtafi4.data;

import java.util.Map;

public interface User {
	public String getId();
	public Object getValue(String key);
	public int getIntValue(String key);
	public void setValue(String key, Object value);
    public Map<String, Object> toMap();
	public int getRequestPage();
}
