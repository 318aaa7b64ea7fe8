/*
 * Binds a question to an integer visibility value, and both are fixed at construction.
 */
package de.evsania.qtafi.surveymanager.model;

import de.branolix.qtafi4.model.Question;

public class LibQuestion {

	public final Question question;
	public final int visibility;
	public LibQuestion(Question q, int v) {
		this.question = q;
		this.visibility = v;
	}
}
