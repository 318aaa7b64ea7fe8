/*
 * Tests CodebookFilter on its own, without a web app: the two operator names starts_with and
 * ends_with must parse to their constants, and a show_group with condition "not" around a single
 * server-side show_if must invert it, evaluated against the q1 value stored in a SurveyUser.
 */
package de.branolix.qtafi4.qml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import de.branolix.qtafi4.data.SurveyUser;

public class CodebookFilterTest {

	@Test
	public void everyNamedOperatorIsRecognised() {
		assertEquals(CodebookFilter.STARTS_WITH, CodebookFilter.parseOperator("starts_with"));
		assertEquals(CodebookFilter.ENDS_WITH, CodebookFilter.parseOperator("ends_with"));
	}

	@Test
	public void aNotGroupNegatesItsOneShowIf() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element page = factory.newDocumentBuilder().parse(new InputSource(new StringReader("<Page><filter>"
				+ "<show_group condition=\"not\" runat=\"server\"><show_if variable=\"q1\" value=\"1\"/></show_group>"
				+ "</filter></Page>"))).getDocumentElement();
		SurveyUser user = new SurveyUser("id");
		user.setValue("q1", "2");
		// q1 = 2 fails the show_if, so the "not" group shows the page; q1 = 1 passes it, so the
		// page is hidden.
		assertTrue(CodebookFilter.evalFilter(page, user));
		user.setValue("q1", "1");
		assertFalse(CodebookFilter.evalFilter(page, user));
	}
}
