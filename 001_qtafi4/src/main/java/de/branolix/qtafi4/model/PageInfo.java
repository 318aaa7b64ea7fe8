package de.branolix.qtafi4.model;

/**
 * Class for identify the pageinformation!
 */
public class PageInfo extends PathInfo {

	/**
	 * XPath indices start at 1, so this is the first page.
	 */
	public PageInfo() {
		super("//Page[1]");
	}

	public PageInfo(int page) {
		super("//Page[" + page + "]");
	}

}
