package de.branolix.qtafi4.model;

/**
 * Class for identify the header information!
 */
public class HeadInfo extends PathInfo {

	/**
	 * XPath of the header element under the codebook.
	 */
	public HeadInfo() {
		super("/qtafi/codebook/Head");
	}

}
