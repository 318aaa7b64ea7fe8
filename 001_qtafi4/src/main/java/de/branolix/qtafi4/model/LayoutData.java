/*
 * Stores layout settings as free string key/value pairs. The constants supply key names for
 * navigation buttons, pulldown size, input fields and the login button label.
 */
package de.branolix.qtafi4.model;

import java.util.HashMap;
import java.util.Map;

/**
 * class for layout data
 */
public class LayoutData {
	public static final String NAVIGATIONBUTTON_NEXT = "navigationButtonNext";
	public static final String NAVIGATIONBUTTON_PREVIOUS = "navigationButtonPrevious";
	public static final String PULLDOWN_SIZE = "pulldownSize";

	public static final String INPUT_STYLE = "inputStyle";
	public static final String INPUT_SIZE = "inputSize";
	public static final String INPUT_WIDTH = "inputWidth";
	public static final String INPUT_HEIGHT = "inputHeight";
	public static final String INPUT_LINES = "inputLines";
	public static final String LOGIN_BUTTON_LABEL = "loginButtonLabel";
	/**
	 * The reference is final but the entries can change, and Question.clone shares this instance.
	 */
	public final Map<String, String> attributes;

	public LayoutData() {
		attributes = new HashMap<>();
	}
}
