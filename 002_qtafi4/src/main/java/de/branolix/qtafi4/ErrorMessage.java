package de.branolix.qtafi4;

/**
 * A message shown to the respondent by QMLProcessor.doError.
 */
public class ErrorMessage {
	private final String message;

	public ErrorMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return message;
	}
}
