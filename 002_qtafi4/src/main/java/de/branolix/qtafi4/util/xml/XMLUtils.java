/*
 * DOM helpers that look up, test and copy elements: direct-child lookups by local name, recursive
 * searches by id attribute, a first-match XPath query and merges that import nodes from another
 * document. The child lookups call equals on getLocalName, which is null for nodes built without
 * namespace support, so they expect a namespace-aware DOM.
 */
package de.branolix.qtafi4.util.xml;

import java.util.Vector;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils {
	
	/**
	 * Compiles the query on every call and returns the first node of the result in document order,
	 * or null when nothing matches or the expression fails.
	 */
	public static Node getNode(Element doc,String xpathquery) {
    	try {
    		XPathFactory factory = XPathFactory.newInstance();
    		XPath xpath = factory.newXPath();
    		XPathExpression expr = xpath.compile(xpathquery);
    		Object result = expr.evaluate(doc, XPathConstants.NODESET);
    		NodeList nodes = (NodeList) result;
    		if ( nodes == null ) return null;
    		if ( nodes.getLength() == 0 ) return null;
    		return nodes.item(0);
    	} catch (XPathExpressionException e) {
			e.printStackTrace();
		}	   
    	return null;
    }
	
	/**
	 * True only when some direct "children" element itself holds an element; text or comments
	 * inside it don't count.
	 */
	public static boolean hasBodyElements(Element e) {
		NodeList el = e.getChildNodes();
		for (int i = 0; i < el.getLength(); i++) {
			Node n = el.item(i);
			if ((n.getNodeType() == Node.ELEMENT_NODE) && n.getLocalName().equals("children")) {
				NodeList cel = n.getChildNodes();
				for (int ii = 0; ii < cel.getLength(); ii++) {
					if ((cel.item(ii).getNodeType() == Node.ELEMENT_NODE)) return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Deep-imports every child node of addelement, text included, into e, then copies its
	 * attributes by local name, overwriting same-named attributes on e.
	 */
	public static void merge(Document document, Element e, Element addelement) {
		NodeList iel = addelement.getChildNodes();
		if (iel != null) {
			for (int i = 0; i < iel.getLength(); i++) {
				Node in = iel.item(i);
				// keep an existing "number" child instead of adding a second one
				if ((in.getNodeName().equals("number")) && (hasChild(e,"number"))) continue;
				e.appendChild(document.importNode(in, true));
			}
		}
		NamedNodeMap nnm = addelement.getAttributes();
		for (int i = 0; i < nnm.getLength(); i++) {
			e.setAttribute(nnm.item(i).getLocalName(), nnm.item(i).getNodeValue());
		}
	}
	
	/**
	 * Like merge, but every child is copied, number elements included, and attributes are left
	 * alone.
	 */
	public static void mergeChildren(Document document, Element e, Element ie) {
		NodeList iel = ie.getChildNodes();
		for (int i = 0; i < iel.getLength(); i++) {
			Node in = iel.item(i);
			e.appendChild(document.importNode(in, true));
		}
	}
	
	public static Element searchId(Element e,String id) {
		return searchIdRecursiv(e,id);
	}
	
	// elements carrying an id attribute are not descended into
	public static Element searchIdRecursiv(Element ele,String id) {
		// The starting element itself is tested too, unlike in searchElementRecursiv; the search
		// is depth-first in document order.
		if (ele.hasAttribute("id")) {
			if (ele.getAttribute("id").equals(id)) return ele;
		} else {
			NodeList el = ele.getChildNodes();
			if (el == null) return null;
			for (int i = 0; i < el.getLength(); i++) {
				Node n = el.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					Element res = searchIdRecursiv((Element)n,id);
					if (res != null) return res;
				}
			}
			return null;
		}
		return null;
	}
	
	/**
	 * Only direct children are checked; returns null when none has that local name.
	 */
	public static Element getFirstChild(Element e,String s) {
		NodeList el = e.getChildNodes();
		for (int i = 0; i < el.getLength(); i++) {
			Node n = el.item(i);
			if ((n.getNodeType() == Node.ELEMENT_NODE) && n.getLocalName().equals(s)) {
				return (Element)n;
			}
		}
		return null;
	}
	
	public static boolean hasChild(Element e,String s) {
		NodeList el = e.getChildNodes();
		for (int i = 0; i < el.getLength(); i++) {
			Node n = el.item(i);
			if ((n.getNodeType() == Node.ELEMENT_NODE) && n.getLocalName().equals(s)) return true;
		}
		return false;
	}
	
	public static Vector<Element> getChildNodes(Element e,String s) {
		Vector<Element> v = new Vector<Element>();
		// A null element gives an empty vector; only direct children are collected, in document
		// order.
		if (e == null) return v;
		NodeList el = e.getChildNodes();
		if (el == null) return v;
		for (int i = 0; i < el.getLength(); i++) {
			Node n = el.item(i);
			if ((n.getNodeType() == Node.ELEMENT_NODE) && n.getLocalName().equals(s)) {
				v.add((Element)n);
			}
		}
		
		return v;
	}
	
	public static Node searchElement(Element rootelement,String element) {
		return searchElementRecursiv(rootelement,element);
	}
	
	// breadth-first per level: checks direct children before descending
	public static Node searchElementRecursiv(Node currentnode,String searchid) {
		// The node passed in is never tested itself, and an element matches only if it has an id
		// attribute equal to searchid.
		NodeList el = currentnode.getChildNodes();
		for (int i = 0; i < el.getLength(); i++) {
			Node n = el.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element ele = (Element)n;
				if ( ele.hasAttribute("id") && ele.getAttribute("id").equals(searchid)) {
					return ele;
				}
			}
		}
		// Each child is searched completely before the next, so a match three levels under the
		// first child wins over one two levels under the second.
		for (int i = 0; i < el.getLength(); i++) {
			Node n = el.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Node nn = searchElementRecursiv(n,searchid);
				if (nn != null) return nn;
			}
		}		
		return null;
	}
}
