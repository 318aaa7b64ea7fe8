package de.branolix.qtafi4.qml;

import de.branolix.qtafi4.ProjectConfiguration;
import de.branolix.qtafi4.QMLRequest;
import de.branolix.qtafi4.data.AnonymUser;
import de.branolix.qtafi4.data.User;
import de.branolix.qtafi4.util.StringHelpers;
import de.branolix.qtafi4.util.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

public class Preprocessor {

	public void process(QMLRequest request, User data) {
		Preprocess pp = new Preprocess(request);
		pp.buildPage(data);
	}

	public void buildId(QMLRequest request, User data, String qid) {
		Preprocess pp = new Preprocess(request);
		pp.buildId(qid, data);
	}

	/**
	 * Per-request state. codebook stays null until a codebook element is selected.
	 */
	private class Preprocess {
		final ProjectConfiguration configuration;
		final QMLRequest request;
		private Element codebook;
		final Element rootelement;

		Preprocess(QMLRequest request) {
			this.configuration = request.getProjectConfiguration();
			this.request = request;
			rootelement = request.getQMLDocument().getRootelement();
		}

		/**
		 * __page holds the page shown last and request_page the one asked for. Comparing them
		 * gives the direction to search in. Anonymous users are pinned to page 1.
		 */
		private void buildPage(User data) {
			int request_page = data.getRequestPage();
			int page = data.getIntValue("__page");
			if (data instanceof AnonymUser) {
				// never show other than the first page
				request_page = 1;
				page = 1;
			}

			// first step - select the one and only valid codebook element
			// by the filter criteria - the last codebook matching the filter
			// settings is used, all other codebook elements are deleted
			// from the document
			Vector<Element> v = XMLUtils
					.getChildNodes(this.rootelement, "codebook");

			if (v.size() > 0) {
				// select the codebook which match the filter
				int readcb = 0;
				int n = 0;
				for (Element cbelement : v) {
					boolean read = CodebookFilter.evalFilter(cbelement, data);
					if (read) {
						readcb = n;
					}
					n++;
				}
				// delete the unused codebooks from the document
				n = 0;
				for (Element cbelement : v) {
					if (n == readcb) {
						codebook = cbelement;
					} else {
						rootelement.removeChild(cbelement);
					}
					n++;
				}
			}

			if (codebook == null) {
				// we are ready or there is a question or an other element to
				// display
				// files can contain other elements
				applyImportfiles(rootelement);
				applyFilter(rootelement, data);
				return;
			}

			// next step - apply the importfile element in the
			// selected codebook
			applyImportCodebook(codebook, data);

			// handle page direction attribute (rtl), keep the default if
			// it is missing
			String pd = codebook.getAttribute("pagedir");
			if (pd != null && pd.length() > 0) {
				this.request.getQMLDocument().pagedir = pd;
			}

			Vector<Element> pages = getPages(codebook, data);

			// Clamp to 1..number of pages, e.g. a request for page 9 with 4 pages becomes 4. With
			// no pages the result is 0.
			if (request_page < 1) {
				request_page = 1;
			}
			if (request_page > pages.size()) {
				request_page = pages.size();
			}
			// __maxpage counts only pages whose own filter passed in getPages, not every Page
			// child.
			int maxpage = pages.size();
			data.setValue("__maxpage", maxpage);

			// we remove all other pages from the document
			// request_page > page -> we have to find the first
			// not filtered out page starting at the given request_page
			// going forward
			// request_page < page -> we have to find the first
			// not filtered out page starting at the given request_page
			// going backward
			// request_page == page -> only the requested page is kept
			int format_page = request_page;
			int buildpage = request_page;
			// If no page qualifies, foundpage stays -1, every page is removed from the codebook
			// and __page keeps its previous value.
			int foundpage = -1;

			// Moving forward: pages before the requested one are dropped. From the requested page
			// on, the first page that passes its filters and still has body elements is kept, and
			// __page is set to its 1-based number. Every later page is dropped. For example, with
			// request 3 where page 3 filters down to nothing, page 4 is shown and __page becomes
			// 4.
			if (page < request_page) {
				for (int pi = 0; pi < pages.size(); pi++) {
					Element pageelement = pages.get(pi);
					if (pi < request_page - 1) {
						// remove all pages before the requested page
						codebook.removeChild(pageelement);
					} else {
						if (foundpage < 0) {
							// Imports and FilterSwitch run before applyFilter so filters inside
							// imported content are evaluated and the body check sees the final
							// page content.
							applyImportPages(pageelement);
							FilterSwitch.process(pageelement);
							boolean usepage = applyFilter(pageelement, data);
							if (usepage) {
								usepage = XMLUtils.hasBodyElements(pageelement);
							}
							if (usepage) {
								foundpage = pi;
								data.setValue("__page", foundpage + 1);
								page = foundpage + 1;
							} else {
								codebook.removeChild(pageelement);
							}
						} else {
							// remove all pages after the used page
							codebook.removeChild(pageelement);
						}
					}
				}
			} else {
				// Same page again: the page is kept without rerunning the filters or the body
				// check at this point.
				if (request_page == page) {
					// remove all pages except the one with request_page ==
					// page

					for (int pi = 0; pi < pages.size(); pi++) {
						Element pageelement = pages.get(pi);
						if (request_page - 1 != pi) {
							codebook.removeChild(pageelement);
						}
					}
				} else {
					// Moving backward mirrors the forward case, walking down from the requested
					// page so the nearest earlier usable page is kept and every page after it is
					// dropped.
					if (page > request_page) {
						for (int pi = pages.size() - 1; pi >= 0; pi--) {
							Element pageelement = pages.get(pi);
							if (pi > request_page - 1) {
								codebook.removeChild(pageelement);
							} else {

								if (foundpage < 0) {
									applyImportPages(pageelement);
									FilterSwitch.process(pageelement);
									boolean usepage = applyFilter(pageelement,
											data);
									if (usepage) {
										usepage = XMLUtils
												.hasBodyElements(pageelement);
									}
									if (usepage) {
										foundpage = pi;
										data.setValue("__page", foundpage + 1);
										page = foundpage + 1;
									} else {
										codebook.removeChild(pageelement);
									}
								} else {
									// remove all pages before the used page
									codebook.removeChild(pageelement);
								}
							}
						}
					}
				}
			}

			// now the tree has the right pages, the page counter is set
			// starting with 1 for the first page
			// resolve the "import" attributes in the pages or questions
			applyImportQuestions(rootelement);
			// apply other import files
			applyImportfiles(rootelement);

			// Filters are applied again on the whole root so those brought in by question and file
			// imports take effect. Filters already marked as applied are skipped.
			FilterSwitch.process(rootelement);
			applyFilter(rootelement, data);
		}

		/**
		 * Keeps only the path from the root to the first element whose id attribute equals id,
		 * then resolves imports and filters as buildPage does. With no match the document is reset
		 * to an empty codebook. The resolver returns id for every variable name.
		 */
		public void buildId(final String id, User data) {
			XPath xpathinstance = XPathFactory.newInstance().newXPath();
			// the id is passed as a variable so it cannot alter the expression
			xpathinstance.setXPathVariableResolver(new XPathVariableResolver() {
				@Override
				public Object resolveVariable(QName name) {
					return id;
				}
			});
			try {
				String xpath = "//*[@id=$id]";
				System.out.println("xpath  " + xpath);
				XPathExpression expr = xpathinstance.compile(xpath);
				Object result = expr.evaluate(rootelement,
						XPathConstants.NODESET);
				if (result == null) {
					System.out.println("[info] not exists " + xpath);
				}
				if (result instanceof NodeList) {
					NodeList nl = (NodeList) result;
					if (nl.getLength() > 0) {
						Node n = nl.item(0);
						if (n.getNodeType() == Node.ELEMENT_NODE) {
							System.out.println("found " + n);
							n = makeSubtree(n);
							// now the tree contains only the path to the
							// found element
							// resolve the "import" attributes in the pages
							// or questions
							applyImportQuestions(rootelement);
							// apply other import files
							applyImportfiles(rootelement);

							FilterSwitch.process(rootelement);
							applyFilter(rootelement, data);
						} else {
							System.out.println("not found " + id);
						}
					} else {
						this.request.getQMLDocument().clear();
						System.out.println("not found " + id);
					}
				}
			} catch (XPathExpressionException e) {
				e.printStackTrace();
			}
		}

		private void setupCodebook(User data) {
			Vector<Element> v = XMLUtils
					.getChildNodes(this.rootelement, "codebook");

			if (v.size() > 0) {
				// select the codebook which match the filter
				int readcb = 0;
				int n = 0;
				for (Element cbelement : v) {
					boolean read = CodebookFilter.evalFilter(cbelement, data);
					if (read) {
						readcb = n;
					}
					n++;
				}
				// delete the unused codebooks from the document
				n = 0;
				for (Element cbelement : v) {
					if (n == readcb) {
						codebook = cbelement;
					} else {
						rootelement.removeChild(cbelement);
					}
					n++;
				}
			}

			if (codebook == null) {
				// we are ready or there is a question or an other element to
				// display
				// files can contain other elements
				applyImportfiles(rootelement);
				applyFilter(rootelement, data);
				return;
			}
			// apply the import file element in the selected codebook
			applyImportCodebook(codebook, data);
		}

		// removes all element siblings on the way from the node up to the
		// document root
		private Node makeSubtree(Node n) {
			Node preparent = n;
			Node node = n;
			do {
				preparent = node;
				removeAllExceptMine(node);
				node = node.getParentNode();
			} while (node != null);
			// Returns the topmost node reached, which is the Document when n is attached.
			return preparent;
		}

		/**
		 * Only element siblings are removed; text and comments stay. node must have a parent. For
		 * the document element that parent is the Document itself.
		 */
		private void removeAllExceptMine(Node node) {
			if (node instanceof Element) {
				Node parent = node.getParentNode();
				NodeList l = parent.getChildNodes();
				if (l != null) {
					for (int i = 0; i < l.getLength(); i++) {
						Node ch = l.item(i);
						if (ch.getNodeType() == Node.ELEMENT_NODE) {
							if (ch.equals(node) == false) {
								parent.removeChild(ch);
								i--;
							}
						}
					}
				}
			}
		}

		/**
		 * Pages without a filter child are always included, and pages with one only when it
		 * passes. Document order is kept.
		 */
		private Vector<Element> getPages(Element codebook, User data) {
			Vector<Element> allpages = XMLUtils.getChildNodes(codebook, "Page");
			Vector<Element> pages = new Vector<Element>();
			for (Element pa : allpages) {
				if (XMLUtils.hasChild(pa, "filter")) {
					boolean read = CodebookFilter.evalFilter(pa, data);
					if (read) {
						pages.add(pa);
					}

				} else {
					pages.add(pa);
				}
			}
			return pages;
		}

		private boolean applyPageFilter(Element e, User data) {
			// build a list of to filtered nodes
			Vector<Node> nodes_to_remove = new Vector<Node>();

			NodeList childs = e.getChildNodes();
			if (childs == null) {
				return true;
			}
			for (int i = 0; i < childs.getLength(); i++) {
				Node ch = childs.item(i);
				if (ch.getNodeName().equals("filter")
						&& ch.getNodeType() == Node.ELEMENT_NODE) {
					// check if the filter has been already applied
					Element filter = (Element) ch;
					if (filter.getUserData("applied") == null) {
						filter.setUserData("applied", new Boolean(true), null);
						Node element = filter.getParentNode();
						boolean read = CodebookFilter.evalFilter(
								(Element) element, data);
						if (!read) {
							if (nodes_to_remove.contains(element) == false) {
								nodes_to_remove.add(element);
							}
						}
					}
				}
			}
			for (Node n : nodes_to_remove) {
				if (n.equals(e)) {
					return false;
				}
				n.getParentNode().removeChild(n);
			}
			return true;
		}

		/**
		 * Every filter element under e, at any depth, is evaluated against its parent. Failing
		 * parents are collected first and removed after the scan because the list from
		 * getElementsByTagName is live. The "applied" mark stops a later call on an enclosing
		 * element from evaluating the same filter twice. Returns false when e itself fails;
		 * removals listed before it have already happened.
		 */
		public boolean applyFilter(Element e, User data) {
			if (e == null)
				return true;

			// build a list of to filtered nodes
			Vector<Node> nodes_to_remove = new Vector<Node>();

			NodeList filters = e.getElementsByTagName("filter");
			for (int i = 0; i < filters.getLength(); i++) {
				Node filter = filters.item(i);
				if (filter.getNodeType() == Node.ELEMENT_NODE) {
					// check if the filter has been already applied
					if (filter.getUserData("applied") == null) {
						filter.setUserData("applied", new Boolean(true), null);
						Node element = filter.getParentNode();
						boolean read = CodebookFilter.evalFilter(
								(Element) element, data);
						if (!read) {
							if (nodes_to_remove.contains(element) == false) {
								nodes_to_remove.add(element);
							}
						}
					}
				}
			}
			for (Node n : nodes_to_remove) {
				if (n.equals(e)) {
					return false;
				}
				n.getParentNode().removeChild(n);
			}
			return true;
		}

		/**
		 * The attribute is removed before loading, so the import is tried only once even if it
		 * fails. A file whose root is qtafi contributes only its first codebook child. On error
		 * the exception is printed and the codebook stays unchanged.
		 */
		public void applyImportCodebook(Element e, User data) {
			if (e == null)
				return;
			if (e.hasAttribute("importfile")) {
				String usecb = e.getAttribute("importfile");
				e.removeAttribute("importfile");

				if (configuration.projectResourceExists(usecb)) {
					Document idoc;
					try {
						idoc = request.getQMLDocument().parseStream(
								configuration.getProjectResource(usecb));
						Element importelement = idoc.getDocumentElement();
						if (importelement.getNodeName().equals("qtafi")) {
							// this is a complete project element so only import
							// the codebook element from the xml file
							importelement = XMLUtils.getFirstChild(
									importelement, "codebook");
						}
						XMLUtils.mergeChildren(
								request.getQMLDocument().getDocument(), e,
								importelement);

					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}

		public void applyImportfile(Element e) {
			if (e == null)
				return;
			if (e.hasAttribute("importfile")) {
				String impf = e.getAttribute("importfile");
				e.removeAttribute("importfile");
				importFile(e, impf);
			}
		}

		/**
		 * e itself is not checked, since nextNode starts after the walker root.
		 */
		public void applyImportfiles(Element e) {
			if (e == null)
				return;
			DocumentTraversal traversal = (DocumentTraversal) request
					.getQMLDocument().getDocument();
			TreeWalker walker = traversal.createTreeWalker(e,
					NodeFilter.SHOW_ELEMENT, null, false);
			Node n;
			int i = 0;
			while ((n = walker.nextNode()) != null) {
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					Element el = (Element) n;
					if (el.hasAttribute("importfile")) {
						String impf = el.getAttribute("importfile");
						el.removeAttribute("importfile");
						importFile(el, impf);
					}
				}
			}
		}

		private void importFile(Element e, String file) {
			if (e.hasAttribute("importparam")) {
				// importparam is a "|"-separated list of name=value pairs, e.g. "a=1|b=2". Each
				// entry must contain "=", because s[1] is read unchecked, and the names act as
				// regular expressions in replaceAll.
				String[] ts = e.getAttribute("importparam").split("\\|");

				String[] params = new String[ts.length];
				String[] values = new String[ts.length];
				for (int i = 0; i < ts.length; i++) {
					String[] s = ts[i].split("=");
					params[i] = s[0];
					values[i] = s[1];
				}
				try {
					if (configuration.projectResourceExists(file)) {
						StringBuffer qmlfilebuf = StringHelpers
								.readStream(configuration
										.getProjectResource(file));
						String qmlfile = qmlfilebuf.toString();

						for (int i = 0; i < params.length; i++) {
							qmlfile = qmlfile.replaceAll(params[i], values[i]);
						}
						Document idoc = request.getQMLDocument().parseStream(
								new ByteArrayInputStream(qmlfile.getBytes("utf-8")));
						XMLUtils.mergeChildren(request.getQMLDocument()
								.getDocument(), e, idoc.getDocumentElement());
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}

				return;
			}

			try {
				if (configuration.projectResourceExists(file)) {
					Document idoc = request.getQMLDocument().parseStream(
							configuration.getProjectResource(file));
					XMLUtils.mergeChildren(request.getQMLDocument()
							.getDocument(), e, idoc.getDocumentElement());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		/**
		 * The walk always starts at rootelement, whatever e is, and the import attributes are left
		 * in place.
		 */
		public void applyImportQuestions(Element e) {
			DocumentTraversal traversal = (DocumentTraversal) request
					.getQMLDocument().getDocument();
			TreeWalker walker = traversal.createTreeWalker(rootelement,
					NodeFilter.SHOW_ELEMENT, null, false);
			Node n;
			int i = 0;
			while ((n = walker.nextNode()) != null) {
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					Element el = (Element) n;
					if (el.hasAttribute("import")) {
						importQuestion(el, el.getAttribute("import"));
					}
				}
			}
		}

		/**
		 * path is either an xpath or "project::xpath". Only the part after "::" is used as the
		 * xpath, and a path with more than one "::" is used whole.
		 */
		private void importQuestion(Element e, String path) {
			try {

				String importproject = configuration.getProjectName();
				ProjectConfiguration importconfiguration = configuration;
				String importxpath = "";
				String[] pathels = path.split("::");
				if (pathels.length == 2) {
					importproject = pathels[0];
					importxpath = pathels[1];
					importconfiguration = request.getConfigurationFactory().getProjectConfiguration(importproject);
				} else {
					importxpath = path;
				}
				if (importconfiguration.projectResourceExists(".questionnaire")) {
					Document idoc = request.getQMLDocument().parseStream(
							importconfiguration.getProjectResource(".questionnaire"));
					Node node = XMLUtils.getNode(idoc.getDocumentElement(),
							importxpath);
					if (node != null && node instanceof Element) {
						XMLUtils.merge(request.getQMLDocument().getDocument(),
								e, (Element) node);
					}

				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		private void applyImportPages(Element page) {
			if (page.hasAttribute("importfile")) {
				String impf = page.getAttribute("importfile");
				page.removeAttribute("importfile");
				importFile(page, impf);
			}
		}

	}
}
