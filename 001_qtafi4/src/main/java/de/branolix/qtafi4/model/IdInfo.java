package de.branolix.qtafi4.model;

/**
 * Class for find id information
 */
public class IdInfo extends PathInfo {

	public IdInfo(String id) {
		// Both sides are lower-cased, so this finds an id regardless of case.
		super("//*[lower-case(@id)='" + id.toLowerCase() + "']");
	}

}
