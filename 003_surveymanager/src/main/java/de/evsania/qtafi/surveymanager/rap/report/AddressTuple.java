/*
 * Pairs one variable name with a value and orders tuples by name, then value, as plain strings.
 * Null or blank values are stored as "-9", which isMissing and getWildcard treat as missing.
 */
package de.evsania.qtafi.surveymanager.rap.report;

public class AddressTuple implements Comparable<AddressTuple> {

	public final String var;
	public final String val;
	
	public AddressTuple(String var, String val) {
		this.var = var;
		if (val == null)
			this.val = "-9";
		else if (val.trim().equals(""))
			this.val = "-9";
		else
			this.val = val;
	}
	
	public boolean isMissing() {
		return val.equals("-9");
	}
	
	/**
	 * A missing tuple maps to "~" and any other to "*"; for example q1:3 gives q1:*.
	 */
	public AddressTuple getWildcard() {
		if (val.equals("-9")) {
			// missing value -> anti wildcard
			return new AddressTuple(var, "~");
		} else
			return new AddressTuple(var, "*");
	}
	
	@Override
	public int compareTo(AddressTuple o) {
		int c = var.compareTo(o.var);
		if (c == 0)
			return val.compareTo(o.val);
		else
			return c;
	}
	
	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return var+":"+val;
	}
	
}
