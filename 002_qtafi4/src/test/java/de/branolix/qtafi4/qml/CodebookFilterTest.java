/*
 * Checks that CodebookFilter.parseOperator maps the names starts_with and ends_with to the
 * STARTS_WITH and ENDS_WITH constants.
 */
package de.branolix.qtafi4.qml;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CodebookFilterTest {

	@Test
	public void everyNamedOperatorIsRecognised() {
		assertEquals(CodebookFilter.STARTS_WITH, CodebookFilter.parseOperator("starts_with"));
		assertEquals(CodebookFilter.ENDS_WITH, CodebookFilter.parseOperator("ends_with"));
	}
}
