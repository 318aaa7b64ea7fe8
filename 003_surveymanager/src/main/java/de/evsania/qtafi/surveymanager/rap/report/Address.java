/*
 * Builds a key from one or more variable/value tuples. The tuples are sorted on construction, so
 * the representation string does not depend on the order they were given. That string drives
 * equals, compareTo and toString.
 */
package de.evsania.qtafi.surveymanager.rap.report;

import java.util.Arrays;

public class Address implements Comparable<Address> {

	public final AddressTuple[] parts;
	
	public Address(AddressTuple t) {		
		this.parts = new AddressTuple[]{t};
	}
	
	/**
	 * Sorts the passed array in place and keeps it, so a caller passing its own array sees it
	 * reordered.
	 */
	public Address(AddressTuple... t) {	
		Arrays.sort(t);
		this.parts = t;
	}
	
	@Override
	public Address clone() {
		AddressTuple[] newparts = Arrays.copyOf(parts, parts.length);
		return new Address(newparts);		
	}
	
	public Address parse(String x) {
		return new Address();
	}
	
	public String getRepresentation() {
		if (parts == null)
			return "";
		return Arrays.toString(parts);
	}
	
	public String getRequestRepresentation() {
		if (this.parts == null)
			return "";
		// Example: tuples q1:* and q2:3 give "q1:*;q2;", because only a wildcard value is written
		// out.
		StringBuffer builder = new StringBuffer();
		for (AddressTuple tuple: this.parts) {
			if (tuple.val.equals("*"))
				builder.append(tuple.var+":*;");
			else
				builder.append(tuple.var+";");
		}
		return builder.toString();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Address) {
			return (this.getRepresentation().equals(((Address) obj).getRepresentation()));
		} else {
			return (this.getRepresentation().equals(obj.toString()));
		}
    }
	
	@Override
	public int compareTo(Address o) {
		return this.getRepresentation().compareTo(o.getRepresentation());
	}
	
	public String toString() {
		return getRepresentation();
	}
}
