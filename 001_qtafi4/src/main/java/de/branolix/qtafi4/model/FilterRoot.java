/*
 * Collects the top-level condition trees of a question and renders them as XML, where type picks
 * show_ or hide_ element names for every leaf and group. toXML resets the shared buffer, then
 * appendRecursiv descends depth first. It wraps each group's children in a group element carrying
 * the AND/OR condition and emits each leaf as a self-closing element. toString gives a readable
 * dump instead.
 */
package de.branolix.qtafi4.model;

import java.util.List;
import java.util.Vector;

public class FilterRoot {

	public static final int HIDE = 1;
	public static final int SHOW = 2;
	/**
	 * Output buffer shared by the helper methods. Only toXML clears it, so calling the helpers
	 * directly adds to earlier output.
	 */
	StringBuffer buf = new StringBuffer();
	public int type = SHOW;
	public List<Filter> filters = new Vector<Filter>();

	public void empty() {
		// Replaces the list rather than clearing it, so a list reference taken earlier keeps its
		// old entries.
		filters = new Vector<Filter>();
	}

	public void add(Filter filter) {
		filters.add(filter);
	}

	public String toXML() {
		buf = new StringBuffer();
		for (Filter f : filters) {
			appendRecursiv(f);
		}
		return buf.toString();
	}

	void appendRecursiv(Filter f) {
		if (f.type == Filter.TYPE_GROUP_AND) {
			beginGroup(f);
			for (Filter ff : f.children) {
				appendRecursiv(ff);
			}
			endGroup();
		} else if (f.type == Filter.TYPE_GROUP_OR) {
			beginGroup(f);
			for (Filter ff : f.children) {
				appendRecursiv(ff);
			}
			endGroup();
		} else {
			filter(f);
		}
	}

	/**
	 * With type SHOW, variable v, value 1 and the default operator this writes <show_if
	 * variable="v" value="1" operator="IS"  />, with ref and label only when non-null.
	 */
	void filter(Filter f) {
		if (type == SHOW) {
			buf.append("<show_if ");
		} else if (type == HIDE) {
			buf.append("<hide_if ");
		}
		buf.append("variable=\"" + escape(f.variable) + "\" ");
		buf.append("value=\"" + escape(f.value) + "\" ");
		buf.append("operator=\"" + escape(f.operator) + "\" ");
		if (f.ref != null) {
			buf.append("ref=\"" + escape(f.ref) + "\" ");
		}
		if (f.label != null) {
			buf.append("label=\"" + escape(f.label) + "\" ");
		}
		buf.append(" />");
	}

	/**
	 * The text as an attribute value, with ampersand, angle brackets and double quote as entities.
	 */
	static String escape(String s) {
		// String.valueOf turns a null argument into the text "null", so a null variable or value
		// is written as "null".
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	void beginGroup(Filter f) {
		if (f.type == Filter.TYPE_GROUP_AND) {
			if (type == SHOW) {
				buf.append("<show_group condition=\"AND\">");
			} else {
				buf.append("<hide_group condition=\"AND\">");
			}
		} else if (f.type == Filter.TYPE_GROUP_OR) {
			if (type == SHOW) {
				buf.append("<show_group condition=\"OR\">");
			} else {
				buf.append("<hide_group condition=\"OR\">");
			}
		}
	}

	void endGroup() {
		if (type == SHOW) {
			buf.append("</show_group>");
		} else {
			buf.append("</hide_group>");
		}
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("{\n");
		for (Filter filter : filters) {
			buf.append(filter.toString());
		}
		buf.append("}\n");
		return buf.toString();
	}

}
