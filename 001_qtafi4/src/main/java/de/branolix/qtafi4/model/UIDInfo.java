package de.branolix.qtafi4.model;

/**
 * Class for identify the Question!
 */
public class UIDInfo extends PathInfo {

	public UIDInfo(String uid) {
		// Matches uid exactly, unlike IdInfo, which ignores case.
		super("//*[@uid='" + uid + "']");
	}

}
