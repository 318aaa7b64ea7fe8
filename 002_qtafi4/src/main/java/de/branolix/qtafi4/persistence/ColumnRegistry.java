/*
 * Counts how many times each column name is registered; a name never registered counts as zero,
 * and getColumns returns the map's live key view of every name seen.
 */
package de.branolix.qtafi4.persistence;

import java.util.HashMap;
import java.util.Set;

public class ColumnRegistry {
	private HashMap<String, Integer> map = new HashMap<String, Integer>();

	public Set<String> getColumns() {
		return map.keySet();
	}

	public void registerColumn(String column) {
		if (map.containsKey(column)) {
			map.put(column, map.get(column) + 1);
		} else {
			map.put(column, 1);
		}
	}

	public int getRegisterCount(String column) {
		if (map.containsKey(column))
			return map.get(column);
		else
			return 0;
	}
}
