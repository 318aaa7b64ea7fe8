/*
 * Models one node of a show/hide condition tree. Leaves carry variable, value, operator and an
 * optional ref and label, while group nodes combine their children with AND or OR. FilterRoot
 * walks these trees to produce XML.
 */
package de.branolix.qtafi4.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A single filter condition (variable/value) or an AND/OR group of nested filters.
 */
public class Filter {

	public static final int TYPE_GROUP_OR = 1;
	public static final int TYPE_GROUP_AND = 2;
	public static final int TYPE_FILTER = 99;
	/**
	 * Defaults to a leaf. Only the int constructor makes a group, and for groups only children is
	 * read.
	 */
	public int type = TYPE_FILTER;
	public String variable;
	public String value;
	/**
	 * Comparison used when no operator is given.
	 */
	public String operator = "IS";
	public String ref = null;
	public String label = null;
	public List<Filter> children = new ArrayList<>();

	public Filter() {

	}

	public Filter(int type) {
		this.type = type;
	}

	public Filter(String variable, String value) {
		this.variable = variable;
		this.value = value;
	}

	public Filter(String variable, String value, String operator) {
		this.variable = variable;
		this.value = value;
		this.operator = operator;
	}

	public void add(Filter child) {
		children.add(child);
	}

	@Override
	public String toString() {
		// Groups print their children recursively. Leaves print variable, value and ref only, so
		// operator and label are left out of this text.
		StringBuffer buf = new StringBuffer();

		if (type == TYPE_GROUP_AND) {
			buf.append("AND-group: [\n");
			for (Filter f : children) {
				buf.append(f.toString());
			}
			buf.append("]\n");
		} else if (type == TYPE_GROUP_OR) {
			buf.append("OR-group: [\n");
			for (Filter f : children) {
				buf.append(f.toString());
			}
			buf.append("]\n");
		} else {
			buf.append("variable:\t " + variable + "\n");
			buf.append("value:\t" + value + "\n");
			buf.append("ref:\t" + ref + "\n");
		}
		return buf.toString();
	}

}
