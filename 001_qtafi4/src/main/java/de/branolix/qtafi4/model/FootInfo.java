package de.branolix.qtafi4.model;

/**
 * Class for identify the footer information!
 */
public class FootInfo extends PathInfo {

	/**
	 * XPath of the footer element under the codebook.
	 */
	public FootInfo() {
		super("/qtafi/codebook/Foot");
	}

}
