/*
 * Transforms an XML input stream into an output stream with XSLT, using either a caller-named
 * stylesheet or the bundled import stylesheet. Both variants set up the factory the same way and
 * write XML without a declaration.
 */
package de.evsania.qtafi.surveymanager.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XSLTProcessor {
	
	public static void main(String... args) throws Exception {
		// Runs the bundled import stylesheet over a fixed input file and writes to a fixed output
		// file.
		process(new FileInputStream("/home/user/java/qtafi/survey.qml"), new FileOutputStream("/home/user/java/qtafi/out.qml"));
	}
	
	public static void process(InputStream in, OutputStream os, String xslt) throws TransformerException {
		try {
			TransformerFactory transfac = TransformerFactory.newInstance();
			// block external DTD access while parsing the input
			try {
				transfac.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			} catch (IllegalArgumentException unsupported) {
			}
			// The xslt string is used as a system identifier that locates the stylesheet, not as
			// stylesheet text.
			Transformer trans = transfac.newTransformer(new StreamSource(xslt));
			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			trans.setOutputProperty(OutputKeys.METHOD, "xml");

			StreamResult result = new StreamResult(os);
			Source source = new StreamSource(in);
			// Neither stream is closed here, so the caller keeps ownership of both.
			trans.transform(source, result);
		} catch (Exception ex) {
			throw ex;
		}
		
	}

	public static void process(InputStream in, OutputStream os) throws TransformerException {
		try {
			TransformerFactory transfac = TransformerFactory.newInstance();
			// block external DTD access while parsing the input
			try {
				transfac.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			} catch (IllegalArgumentException unsupported) {
			}
			// The stylesheet is loaded from the classpath next to this class.
			Transformer trans = transfac.newTransformer(new StreamSource(XSLTProcessor.class.getClassLoader().getResourceAsStream("de/evsania/qtafi/surveymanager/util/import.xslt")));
			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			trans.setOutputProperty(OutputKeys.METHOD, "xml");

			StreamResult result = new StreamResult(os);
			Source source = new StreamSource(in);
			trans.transform(source, result);
		} catch (Exception ex) {
			throw ex;
		}
	}
	
}
