/*
 * Holds an XPath expression that locates nodes; subclasses build common ones.
 */
package de.branolix.qtafi4.model;

/**
 * Path information!
 */
public class PathInfo {

	public final String path;

	public PathInfo(String path) {
		this.path = path;
	}

}
