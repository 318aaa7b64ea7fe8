/*
 * Holds one parsed QML DOM tree and its root element, fills it by parsing, and rewrites or
 * serializes it with XSLT. The parse methods and clear replace both document and rootelement, and
 * transform(String, ...) replaces them with its result. transformInto leaves this instance as it
 * is and wraps its result in a new QMLDocument. Every parse and every result document goes through
 * the per-instance builder, so the constructor must have created it before any of these calls.
 * Parse and transform errors are printed and swallowed, which leaves the previous tree in place.
 */
package de.branolix.qtafi4.qml;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class QMLDocument implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Default page direction; Preprocessor overwrites it when the selected codebook has a
	 * non-empty pagedir attribute.
	 */
	public String pagedir = "ltr";
	public String formatter = "main";
	/**
	 * rootelement and document are kept in step: each method here that assigns one also assigns
	 * the other.
	 */
	private Element rootelement;
	private Document document;
	/**
	 * Each QMLDocument has its own builder: a DocumentBuilder parses one document at a time, and
	 * concurrent requests parse at once. It is not serialized.
	 */
	private transient DocumentBuilder builder;

	public QMLDocument() {
		try {
			DocumentBuilderFactory builderfactory = DocumentBuilderFactory
					.newInstance();
			// Namespace awareness is on, and no schema or validation is used, so documents are
			// built as written without being checked against a grammar.
			builderfactory.setNamespaceAware(true);
			builderfactory.setSchema(null);
			builderfactory.setValidating(false);
			// do not resolve external entities or DTDs
			builderfactory.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			builderfactory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			builderfactory.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
			builderfactory.setExpandEntityReferences(false);
			builder = builderfactory.newDocumentBuilder();
		} catch (ParserConfigurationException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The document is taken from the element's owner, so el must not be null, and any element can
	 * become the root of this instance.
	 */
	public void setRootElement(Element el) {
		this.rootelement = el;
		this.document = rootelement.getOwnerDocument();
	}

	/**
	 * On a parse error the exception is printed and the previous document and root stay as they
	 * were.
	 */
	public void parse(InputStream is) {
		try {
			document = builder.parse(new InputSource(is));
			rootelement = document.getDocumentElement();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same as parse(InputStream), but the input is read as characters from memory.
	 */
	public void parse(StringBuffer buf) {
		try {
			document = builder.parse(new InputSource(new StringReader(buf
					.toString())));
			rootelement = document.getDocumentElement();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void parse(String buf) {
		try {
			document = builder.parse(new InputSource(new StringReader(buf)));
			rootelement = document.getDocumentElement();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Resets to a minimal tree: a qtafi root that holds one empty codebook. Preprocessor.buildId
	 * calls this when no element has the requested id.
	 */
	public void clear() {
		document = builder.newDocument();
		rootelement = document.createElement("qtafi");
		document.appendChild(rootelement);
		Element cb = document.createElement("codebook");
		rootelement.appendChild(cb);
	}

	/**
	 * Writes the current tree unchanged as UTF-8. A null stylesheet gives the identity
	 * transformer, and transform(Writer, ...) does the writing.
	 */
	public void printDocument(OutputStream out) {
		try {
			transform(new OutputStreamWriter(out, "UTF-8"), null);

		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
	}

	public void transform(OutputStream os, String xslt, String... parameter) {
		try {
			transform(new OutputStreamWriter(os, "UTF-8"), xslt, parameter);
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
	}

	public void transform(String xslt, String... parameter) {

		try {
			TransformerFactory transfac = TransformerFactory.newInstance();
			// base is ignored, so included or imported stylesheets are looked up by href alone.
			transfac.setURIResolver(new URIResolver() {
				@Override
				public Source resolve(String href, String base) {
					return new StreamSource(href);
				}
			});
			Transformer trans;
			if (xslt == null) {
				trans = transfac.newTransformer();
			} else {
				// xslt is a file path. If the file is missing, the FileNotFoundException is
				// printed and the tree is left unchanged.
				Source s = new StreamSource(new FileReader(xslt));
				trans = transfac.newTransformer(s);
			}
			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			trans.setOutputProperty(OutputKeys.METHOD, "xml");
			// These are default stylesheet parameters. A name in parameter overrides its default
			// because the loop below sets it afterwards.
			trans.setParameter("http-resources-path", "");
			trans.setParameter("http-projects-path", "");
			trans.setParameter("max-page", "1");
			trans.setParameter("page", "1");
			trans.setParameter("async", "");
			trans.setParameter("project", "");
			trans.setParameter("style-file", "");
			trans.setParameter("mode", "");
			trans.setParameter("expiration", "online");
			// parameter holds name/value pairs and must have an even length. For example, ("page",
			// "3", "mode", "x") sets page to 3 and mode to x.
			for (int i = 0; i < parameter.length; i = i + 2) {
				trans.setParameter(parameter[i], parameter[i + 1]);
			}

			DOMSource source = new DOMSource(document);
			// The result goes into a fresh document, so document and rootelement change only after
			// the transform has finished.
			Document doc = builder.newDocument();
			Result result = new DOMResult(doc);
			trans.transform(source, result);

			document = doc;
			rootelement = document.getDocumentElement();
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (TransformerConfigurationException ex) {
			ex.printStackTrace();
		} catch (TransformerException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Like transform(String, ...), but it sets no default parameters. It returns a new QMLDocument
	 * for the result and leaves this one unchanged, or returns null after a caught failure.
	 */
	public QMLDocument transformInto(String xslt, String... parameter) {

		try {
			TransformerFactory transfac = TransformerFactory.newInstance();
			transfac.setURIResolver(new URIResolver() {
				@Override
				public Source resolve(String href, String base) {
					return new StreamSource(href);
				}
			});
			Transformer trans;
			if (xslt == null) {
				trans = transfac.newTransformer();
			} else {
				Source s = new StreamSource(new FileReader(xslt));
				trans = transfac.newTransformer(s);
			}
			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			trans.setOutputProperty(OutputKeys.METHOD, "xml");
			for (int i = 0; i < parameter.length; i = i + 2) {
				trans.setParameter(parameter[i], parameter[i + 1]);
			}

			DOMSource source = new DOMSource(document);
			Document doc = builder.newDocument();
			DOMResult result = new DOMResult(doc);
			trans.transform(source, result);

			// The new instance builds its own builder, and setRootElement takes its document from
			// the result root's owner.
			QMLDocument transformed = new QMLDocument();
			transformed.setRootElement(doc.getDocumentElement());
			return transformed;
			
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (TransformerConfigurationException ex) {
			ex.printStackTrace();
		} catch (TransformerException ex) {
			ex.printStackTrace();
		}
		return null ;
	}

	/**
	 * Streams the serialized result to wr with no XML declaration. It sets the same defaults as
	 * transform(String, ...) except style-file and mode. Configuration and transformer exceptions
	 * are caught without any output.
	 */
	public void transform(Writer wr, String xslt, String... parameter) {
		try {
			TransformerFactory transfac = TransformerFactory.newInstance();
			transfac.setURIResolver(new URIResolver() {
				@Override
				public Source resolve(String href, String base) {
					return new StreamSource(href);
				}
			});
			Transformer trans;
			if (xslt == null) {
				trans = transfac.newTransformer();
			} else {
				Source s = new StreamSource(new FileReader(xslt));
				trans = transfac.newTransformer(s);
			}

			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			trans.setOutputProperty(OutputKeys.METHOD, "xml");

			trans.setParameter("http-resources-path", "");
			trans.setParameter("http-projects-path", "");
			trans.setParameter("max-page", "1");
			trans.setParameter("page", "1");
			trans.setParameter("async", "");
			trans.setParameter("project", "");
			trans.setParameter("expiration", "online");

			for (int i = 0; i < parameter.length; i = i + 2) {
				trans.setParameter(parameter[i], parameter[i + 1]);
			}
			StreamResult result = new StreamResult(wr);
			DOMSource source = new DOMSource(document);

			trans.transform(source, result);

		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (TransformerConfigurationException e) {
		} catch (TransformerException e) {
		}

	}

	/**
	 * Parses into a separate Document without touching this instance's tree; Preprocessor uses it
	 * for imported files. On failure it prints the error and returns null.
	 */
	public Document parseStream(InputStream is) {
		try {
			return builder.parse(new InputSource(is));

		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}

	}

	public Element getRootelement() {
		return rootelement;
	}

	public Document getDocument() {
		return document;
	}
}
