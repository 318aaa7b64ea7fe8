/*
 * Keeps a questionnaire in one XML file and edits it through embedded BaseX databases. Most
 * operations open a fresh Context and load the file with CreateDB. They run XQuery reads or XQuery
 * Update statements, write changes back to the file with Export, and then close. This work runs
 * inside a lock on the class object, so calls from any instance, and the static helpers, take
 * turns on the file. The file holds /qtafi/codebook with Page elements plus Head and Foot, and
 * each of these has a children element holding question elements keyed by a random uid attribute.
 * Question objects move in and out through update/get and the static serialize/deserialize pair,
 * filter markup becomes Filter trees through addFilter, and transform renders the file with XSLT
 * before rewriting inline qtafi fields as form inputs.
 */
package de.branolix.qtafi4.db;

import de.branolix.qtafi4.model.Filter;
import de.branolix.qtafi4.model.FilterRoot;
import de.branolix.qtafi4.model.PathInfo;
import de.branolix.qtafi4.model.Question;
import de.branolix.qtafi4.model.QuestionnaireOptions;
import de.branolix.qtafi4.model.Value;
import de.branolix.qtafi4.model.Variable;
import de.branolix.qtafi4.tree.FootNode;
import de.branolix.qtafi4.tree.HeadNode;
import de.branolix.qtafi4.tree.PageNode;
import de.branolix.qtafi4.tree.QuestionNode;
import de.branolix.qtafi4.tree.QuestionnaireNode;
import de.branolix.qtafi4.tree.TreeNode;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.basex.api.dom.BXElem;
import org.basex.api.dom.BXNode;
import org.basex.api.dom.BXText;
import org.basex.core.Context;
import org.basex.core.MainOptions;
import org.basex.core.cmd.Close;
import org.basex.core.cmd.CreateDB;
import org.basex.core.cmd.Export;
import org.basex.core.cmd.XQuery;
import org.basex.io.serial.Serializer;
import org.basex.query.QueryProcessor;
import org.basex.query.iter.Iter;
import org.basex.query.value.item.Item;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Works on the file named by qmlfile and holds no database between calls, because each method
 * builds and closes its own BaseX Context. The class-level lock is therefore what keeps two calls
 * from exporting over each other.
 */
public class QuestionDBImpl implements QuestionDB{
	/**
	 * Path of the questionnaire XML file. init sets it and every database method reads it, so init
	 * must run before anything else.
	 */
	String qmlfile;
	String project;
	/**
	 * DOM of the last parse made by the private transform, replaced on each call while the class
	 * lock is held.
	 */
	private Document document;

	/**
	 * Shared DOM parser built once by the static block below and used only by transform. If the
	 * factory setup throws, the exception is swallowed and builder stays null.
	 */
	private static DocumentBuilder builder;
	
	
	static {
		try
		{
			DocumentBuilderFactory builderfactory=DocumentBuilderFactory.newInstance();
            // Namespace awareness keeps prefixed elements such as qtafi:TE bound to their
            // namespace URI in the parsed DOM, so a namespace-aware stylesheet can match them.
            builderfactory.setNamespaceAware(true);
            builderfactory.setSchema(null);
            builderfactory.setValidating(false);
            // no external entities
            builderfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder=builderfactory.newDocumentBuilder();
        }
        catch(Exception e)
        {
            
        }
		
	}
	
	
	/**
	 * Records the project and file, makes sure the file holds at least a bare qtafi root, then
	 * lets checkQuestionnaire add the rest of the skeleton. I/O errors here are only printed, and
	 * checkQuestionnaire runs regardless.
	 */
	@Override
	public void init(String project, String qmlfile) {
		this.qmlfile = qmlfile;
		this.project = project;
		
		try {
			
			// A missing file is created with a bare qtafi root that declares the qtafi namespace.
			if (!Files.exists(Paths.get(qmlfile))) {
				Files.write(FileSystems.getDefault().getPath(qmlfile),"<?xml version=\"1.0\" ?>\n<qtafi xmlns:qtafi=\"urn:qtafi\"/>".getBytes(), StandardOpenOption.CREATE);
			}
			byte[] b = Files.readAllBytes(Paths.get(qmlfile));
			// An existing but zero-length file gets the same bare root as a missing one. CREATE
			// without TRUNCATE_EXISTING is enough here because there is nothing to overwrite.
			if (b.length==0) {
				Files.write(FileSystems.getDefault().getPath(qmlfile),"<?xml version=\"1.0\" ?>\n<qtafi xmlns:qtafi=\"urn:qtafi\"/>".getBytes(), StandardOpenOption.CREATE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		checkQuestionnaire(qmlfile);
		
	}
	
	
	/**
	 * Adds whatever is missing from /qtafi, /qtafi/codebook, a first Page, Head and Foot, each new
	 * element with a random uid and an empty children element. The file is exported only when
	 * something was inserted, so a complete file is left byte for byte as it was.
	 */
	private void checkQuestionnaire(String qmlfile) {
		Context context = new Context();
		boolean changed = false;
		synchronized(QuestionDBImpl.class) {
			try {
				// CreateDB copies the file into a database named codebook in this context. Every
				// query below, and the Export, work on that copy, not on the file.
				new CreateDB("codebook",qmlfile).execute(context);
				
				// PROJECT
				String res = new XQuery("exists(/qtafi)").execute(context);
				// Query results come back as serialized strings, so existence is tested by
				// comparing with the text false.
				if (res.equals("false")) {
					changed = true;
					new XQuery("insert node <qtafi xmlns:qtafi='urn:qtafi'></qtafi> into /").execute(context);
				}
				
				// CODEBOOK
				res = new XQuery("exists(/qtafi/codebook)").execute(context);
				if (res.equals("false")) {
					changed = true;
					new XQuery("insert node <codebook></codebook> into /qtafi").execute(context);
				}
				// PAGES
				res = new XQuery("exists(/qtafi/codebook/Page)").execute(context);
				if (res.equals("false")) {
					changed = true;
					new XQuery("insert node <Page uid='"+UUID.randomUUID().toString()+"'><children/></Page> into /qtafi/codebook").execute(context);
				}
				// HEAD
				res = new XQuery("exists(/qtafi/codebook/Head)").execute(context);
				if (res.equals("false")) {
					changed = true;
					new XQuery("insert node <Head id='head' uid='"+UUID.randomUUID().toString()+"'><children/></Head> into /qtafi/codebook").execute(context);
				}
				// FOOT
				res = new XQuery("exists(/qtafi/codebook/Foot)").execute(context);
				if (res.equals("false")) {
					changed = true;
					new XQuery("insert node <Foot id='foot' uid='"+UUID.randomUUID().toString()+"'><children/></Foot> into /qtafi/codebook").execute(context);
				}
				
				// Export writes the whole database back to qmlfile, replacing its content.
				if (changed) {
					new Export(qmlfile).execute(context);
				}
				new Close().execute(context);
						
			} catch (Exception ex) {
				ex.printStackTrace();
			} 
			finally {
				context.close();
			}
		}
		
		
	}



	@Override
	public TreeNode getTreeNode(TreeNode root, String uid) {
		return search(root,uid);
	}
	
	
	/**
	 * Depth-first: checks the node itself, then each child subtree in order, and returns the first
	 * match. Returns null when nothing in the subtree carries the uid. root.uid must be non-null
	 * or equals throws.
	 */
	private TreeNode search(TreeNode root, String uid){
	    if (root.uid.equals(uid))
	      return root;
	    for (TreeNode n : root.children){
	      TreeNode x = search(n,uid);
	      if (x!=null)
	        return x;
	    }
	    return null;
	}


	@Override
	public TreeNode questionnaireInfo(NodeFilter nodefilter) {
		
		QuestionnaireNode questionnaire = new QuestionnaireNode();
		
		Context context = new Context();
		synchronized (QuestionDBImpl.class) {
			try {
				
				new CreateDB("codebook",qmlfile).execute(context);
				
				/*
				 * PAGES
				 */
				QueryProcessor proc = new QueryProcessor("/qtafi/codebook/Page",context);
				Iter iter = proc.iter();
				Item item;
				// page is the 1-based position of the Page element and doubles as the predicate
				// index in the children query below. It must therefore advance for rejected pages
				// too.
				int page = 1;
				while ((item = iter.next()) != null) {
					// toJava turns the item into a BaseX DOM wrapper, so attributes are read
					// through the W3C Element API.
					BXElem ob = (BXElem) item.toJava();
					PageNode pn = new PageNode(ob.getAttribute("uid")); 
					pn.type = ob.getNodeName();
					if (!nodefilter.accept(pn)) {
						page++;
						continue;
					}
					pn.page = page;
					// Ids count from zero while labels count from one: page 1 gets id p0 and label
					// Page 1.
					pn.id = "p"+(page-1);
					pn.label = "Page "+page;
					// Children are fetched by positional path under the same context, matching the
					// path used for the number lookup further down.
					QueryProcessor qproc = new QueryProcessor("/qtafi/codebook/Page["+page+"]/children/*",context);
					Iter qiter = qproc.iter();
					Item qitem;
					int qi = 1;
					while ((qitem = qiter.next()) != null) {
						BXElem qob = (BXElem) qitem.toJava();
						// path addresses the current child by position, with qi counting from 1 in
						// document order. qi must advance for every child, shown or skipped, so
						// that path points at the element being read.
						String path = "/qtafi/codebook/Page["+page+"]/children/*["+qi+"]";
						QuestionNode qn = new QuestionNode(qob.getAttribute("uid"));
						qn.type = qob.getNodeName();
						if (!nodefilter.accept(qn)) {
							qi++;
							continue;
						}
						qn.page = page;
						qn.id = qob.getAttribute("id");
						// number is the serialized content of the child's number element, or an
						// empty string when it has none.
						qn.number = new XQuery(path+"/number/node()").execute(context);
						qn.label = label(qob);
						pn.addNode(qn);
						qi++;
					}
					questionnaire.addPage(pn);
					page++;
				}
				
				/*
				 * HEAD
				 */
				proc = new QueryProcessor("/qtafi/codebook/Head",context);
				iter = proc.iter();
				while ((item = iter.next()) != null) {
					BXElem ob = (BXElem) item.toJava();
					// Head children are read like page children but get no page or number value;
					// the Head node has the fixed id head.
					HeadNode pn = new HeadNode(ob.getAttribute("uid"));
					pn.type = ob.getNodeName();
					if (!nodefilter.accept(pn)) {
						continue;
					}
					pn.id = "head";
					pn.label = label(ob);
					QueryProcessor qproc = new QueryProcessor("/qtafi/codebook/Head/children/*",context);
					Iter qiter = qproc.iter();
					Item qitem;
					int qi = 1;
					while ((qitem = qiter.next()) != null) {
						BXElem qob = (BXElem) qitem.toJava();
						String path = "/qtafi/codebook/Head/children/*["+qi+"]";
						QuestionNode qn = new QuestionNode(qob.getAttribute("uid"));
						qn.type = qob.getNodeName();
						if (!nodefilter.accept(qn)) {
							continue;
						}
						qn.id = qob.getAttribute("id");
						qn.label = label(qob);
						pn.addNode(qn);
						qi++;
					}
					questionnaire.addPage(pn);
					page++;
				}
				
				/*
				 * FOOT
				 */
				proc = new QueryProcessor("/qtafi/codebook/Foot",context);
				iter = proc.iter();
				while ((item = iter.next()) != null) {
					BXElem ob = (BXElem) item.toJava();
					// Foot is handled like Head, with the fixed id foot and label(ob) giving Foot.
					FootNode pn = new FootNode(ob.getAttribute("uid"));
					pn.type = ob.getNodeName();
					if (!nodefilter.accept(pn)) {
						continue;
					}
					pn.id = "foot";
					pn.label = label(ob);
					QueryProcessor qproc = new QueryProcessor("/qtafi/codebook/Foot/children/*",context);
					Iter qiter = qproc.iter();
					Item qitem;
					int qi = 1;
					while ((qitem = qiter.next()) != null) {
						BXElem qob = (BXElem) qitem.toJava();
						String path = "/qtafi/codebook/Foot/children/*["+qi+"]";
						QuestionNode qn = new QuestionNode(qob.getAttribute("uid"));
						qn.type = qob.getNodeName();
						if (!nodefilter.accept(qn)) {
							continue;
						}
						qn.id = qob.getAttribute("id");
						qn.label = label(qob);
						pn.addNode(qn);
						qi++;
					}
					questionnaire.addPage(pn);
					page++;
				}
				
				// Close detaches the codebook database before the context itself is closed in
				// finally.
				new Close().execute(context);

			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// An exception is only printed, so the caller gets whatever nodes were added
				// before the failure.
				context.close();
			}

		} 
		
		return questionnaire;
	} 
	
	
	/**
	 * Maps an element to its display label. Page, Head and Foot return their own name. CV, MD and
	 * OR become SC, MC and OR followed by the id attribute. Any other element gives its name plus
	 * id. For example, a CV with id q7 yields SC - q7, and a TE with id a1 yields TE - a1.
	 */
	public static String label(Element el) {
		switch (el.getNodeName()) {
			case "Page":
				return "Page";
			case "Head":
				return "Head";
			case "Foot":
				return "Foot";
			case "CV":
				return "SC - "+ el.getAttribute("id");
			case "MD":
				return "MC - "+ el.getAttribute("id");
			case "OR":
				return "OR - "+ el.getAttribute("id");
			default:
				return el.getNodeName() + " - "+el.getAttribute("id");
		}
	}
	
	
	
	/**
	 * Builds the outline the same way as the filtered overload but with no NodeFilter, so every
	 * Page, Head and Foot element and all of their children appear in document order.
	 */
	@Override
	public TreeNode questionnaireInfo() {
		Context context = new Context();
		QuestionnaireNode questionnaire = new QuestionnaireNode();
		synchronized (QuestionDBImpl.class) {
			try {
				new CreateDB("codebook",qmlfile).execute(context);
				/*
				 * PAGES
				 */
				QueryProcessor proc = new QueryProcessor("/qtafi/codebook/Page",context);
				Iter iter = proc.iter();
				Item item;
				int page = 1;
				while ((item = iter.next()) != null) {
					BXElem ob = (BXElem) item.toJava();
					PageNode pn = new PageNode(ob.getAttribute("uid"));   
					pn.page = page;
					pn.type = ob.getNodeName();
					// Same numbering as the filtered overload: the second Page gets id p1 and
					// label Page 2.
					pn.id = "p"+(page-1);
					pn.label = "Page "+page;
					QueryProcessor qproc = new QueryProcessor("/qtafi/codebook/Page["+page+"]/children/*",context);
					Iter qiter = qproc.iter();
					Item qitem;
					int qi = 1;
					while ((qitem = qiter.next()) != null) {
						BXElem qob = (BXElem) qitem.toJava();
						String path = "/qtafi/codebook/Page["+page+"]/children/*["+qi+"]";
						QuestionNode qn = new QuestionNode(qob.getAttribute("uid"));
						qn.page = page;
						qn.type = qob.getNodeName();
						qn.id = qob.getAttribute("id");
						qn.number = new XQuery(path+"/number/node()").execute(context);
						qn.label = label(qob);
						pn.addNode(qn);
						qi++;
					}
					questionnaire.addPage(pn);
					page++;
				}
				/*
				 * HEAD
				 */
				proc = new QueryProcessor("/qtafi/codebook/Head",context);
				iter = proc.iter();
				while ((item = iter.next()) != null) {
					BXElem ob = (BXElem) item.toJava();
					HeadNode pn = new HeadNode(ob.getAttribute("uid"));
					pn.type = ob.getNodeName();
					pn.id = "head";
					pn.label = label(ob);
					QueryProcessor qproc = new QueryProcessor("/qtafi/codebook/Head/children/*",context);
					Iter qiter = qproc.iter();
					Item qitem;
					int qi = 1;
					while ((qitem = qiter.next()) != null) {
						BXElem qob = (BXElem) qitem.toJava();
						String path = "/qtafi/codebook/Head/children/*["+qi+"]";
						QuestionNode qn = new QuestionNode(qob.getAttribute("uid"));
						qn.type = qob.getNodeName();
						qn.id = qob.getAttribute("id");
						qn.label = label(qob);
						pn.addNode(qn);
						qi++;
					}
					questionnaire.addPage(pn);
					page++;
				}
				/*
				 * FOOT
				 */
				proc = new QueryProcessor("/qtafi/codebook/Foot",context);
				iter = proc.iter();
				while ((item = iter.next()) != null) {
					BXElem ob = (BXElem) item.toJava();
					HeadNode pn = new HeadNode(ob.getAttribute("uid"));
					pn.type = ob.getNodeName();
					pn.id = "foot";
					pn.label = label(ob);
					QueryProcessor qproc = new QueryProcessor("/qtafi/codebook/Foot/children/*",context);
					Iter qiter = qproc.iter();
					Item qitem;
					int qi = 1;
					while ((qitem = qiter.next()) != null) {
						BXElem qob = (BXElem) qitem.toJava();
						String path = "/qtafi/codebook/Foot/children/*["+qi+"]";
						QuestionNode qn = new QuestionNode(qob.getAttribute("uid"));
						qn.type = qob.getNodeName();
						qn.id = qob.getAttribute("id");
						qn.label = label(qob);
						pn.addNode(qn);
						qi++;
					}
					questionnaire.addPage(pn);
					page++;
				}
				
				new Close().execute(context);

			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				context.close();
			}

		} 
		return questionnaire;

	} 
	
	/**
	 * Reads the pagedir and formatter attributes of the codebook straight from the file through
	 * doc(), without creating a database. A missing attribute gives an empty string.
	 */
	@Override
	public QuestionnaireOptions getOptions() {
		Context context = new Context();
		QuestionnaireOptions options = new QuestionnaireOptions();
		synchronized (QuestionDBImpl.class) {
			try {
				options.pagedir = new XQuery("data( doc('"+qmlfile+"')/qtafi/codebook/@pagedir)").execute(context);
				options.formatter = new XQuery("data( doc('"+qmlfile+"')/qtafi/codebook/@formatter)").execute(context);
				
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				context.close();
			}
		}
		return options;
	}
	/**
	 * Writes both options as attributes of /qtafi/codebook and exports the file. The values are
	 * placed inside single-quoted string literals in the query text, so they must not contain a
	 * single quote.
	 */
	@Override
	public void setOptions(QuestionnaireOptions opt) {
		Context context = new Context();
		synchronized (QuestionDBImpl.class) {
			try {
				
				new CreateDB("codebook",qmlfile).execute(context);
				String query = "";
				// XQuery Update raises an error when inserting an attribute that already exists,
				// hence the exists check that chooses between insert and replace.
				String res = new XQuery("exists(/qtafi/codebook/@pagedir)").execute(context);
				if (res.equals("false")) {
					query = "insert node (attribute {'pagedir'} {'"+opt.pagedir+"'}) into /qtafi/codebook";
				} else {
					query = "replace node  /qtafi/codebook/@pagedir  with (attribute {'pagedir'} {'"+opt.pagedir+"'})";
				}
				new XQuery(query).execute(context);
				
				res = new XQuery("exists(/qtafi/codebook/@formatter)").execute(context);
				if (res.equals("false")) {
					query = "insert node (attribute {'formatter'} {'"+opt.formatter+"'}) into /qtafi/codebook";
				} else {
					query = "replace node  /qtafi/codebook/@formatter  with (attribute {'formatter'} {'"+opt.formatter+"'})";
				}
				new XQuery(query).execute(context);
				
				new Export(qmlfile).execute(context);
				new Close().execute(context);

			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				context.close();
			}

		}

	}

	
	
	
	
	/**
	 * Copies a Question's fields into the element whose uid matches, then exports. Pages keep only
	 * id, protectedby, filter and subject; other elements also get text, number, moretext, code,
	 * layout, values and variables. Each child element is replaced when present, inserted when
	 * absent, and deleted when the field is empty. Returns false if any query throws; nothing is
	 * exported in that case, so the file keeps its previous content.
	 */
	@Override
	public boolean update(Question question) {
		
		Context context = new Context();
		// With CHOP off, whitespace in mixed content such as text or value labels is kept instead
		// of being stripped on load.
		context.options.set(MainOptions.CHOP,false);
		
		synchronized (QuestionDBImpl.class) {
			try {
				new CreateDB("codebook",qmlfile).execute(context);
				String query = "";
				// Matches any element with this uid anywhere in the file. Uids are generated per
				// element, so a single match is expected.
				String path = "//*[@uid='"+question.uid+"']";
				if (question.type.equals("Page")) {
					String res = new XQuery("exists("+path+"/@id)").execute(context);
					if (res.equals("false")) {
						query = "declare variable $v external; insert node (attribute {'id'} {$v}) into "+path;
					} else {
						query = "declare variable $v external; replace node  "+path+"/@id  with (attribute {'id'} {$v})";
					}
					// The id is bound as an external variable rather than written into the query,
					// so its characters reach the attribute unchanged.
					new XQuery(query).bind("v", question.id).execute(context);
					
					// Protection is stored as the protectedby attribute. For an unprotected
					// question the attribute is deleted, which does nothing when it is already
					// absent.
					if (question.isQuestionProtected()) {
						res = new XQuery("exists("+path+"/@protectedby)").execute(context);
						if (res.equals("false")) {
							query = "insert node (attribute {'protectedby'} {'"+question.getProtectedBy()+"'}) into "+path;
						} else {
							query = "replace node  "+path+"/@protectedby  with (attribute {'protectedby'} {'"+question.getProtectedBy()+"'})";
						} 
						new XQuery(query).execute(context);
					} else {
						// remove attribute
						query = "delete node "+path+"/@protectedby";
						new XQuery(query).execute(context);
					}
					
					
					// The filter tree is rendered by toXML, wrapped in one filter element and
					// parsed with parse-xml, so toXML must produce well-formed content. The
					// wrapper also gives several top-level filters a single root.
					if (question.filter.filters.size()>0) {
						res = new XQuery("exists("+path+"/filter)").execute(context);
						if (res.equals("false")) {
							query = "declare variable $v external; insert node parse-xml($v)/* into "+path;
						}
						else {
							query = "declare variable $v external; replace node "+path+"/filter with parse-xml($v)/*";
						}
						new XQuery(query).bind("v", "<filter>"+question.filter.toXML()+"</filter>").execute(context);
					} else {
						query = "delete node "+path+"/filter";
						new XQuery(query).execute(context);
					}

					
					
					
					// subject is parsed as XML, so it may carry markup but must be well-formed
					// inside the subject wrapper. A null or empty subject deletes the stored
					// element.
					if (question.subject != null && question.subject.length()>0) {
						res = new XQuery("exists("+path+"/subject)").execute(context);
						if (res.equals("false")) {
							query = "declare variable $v external; insert node parse-xml($v)/* into "+path;
						}
						else {
							query = "declare variable $v external; replace node "+path+"/subject with parse-xml($v)/*";
						}
						new XQuery(query).bind("v", "<subject>"+question.subject+"</subject>").execute(context);
					} else {
						query = "delete node "+path+"/subject";
						new XQuery(query).execute(context);
					}

					
				} else {
					
					
					String res = new XQuery("exists("+path+"/@id)").execute(context);
					if (res.equals("false")) {
						query = "declare variable $v external; insert node (attribute {'id'} {$v}) into "+path;
					} else {
						query = "declare variable $v external; replace node  "+path+"/@id  with (attribute {'id'} {$v})";
					}
					new XQuery(query).bind("v", question.id).execute(context);
					
					if (question.isQuestionProtected()) {
						res = new XQuery("exists("+path+"/@protectedby)").execute(context);
						if (res.equals("false")) {
							query = "insert node (attribute {'protectedby'} {'"+question.getProtectedBy()+"'}) into "+path;
						} else {
							query = "replace node  "+path+"/@protectedby  with (attribute {'protectedby'} {'"+question.getProtectedBy()+"'})";
						} 
						new XQuery(query).execute(context);
					} else {
						// remove attribute
						query = "delete node "+path+"/@protectedby";
						new XQuery(query).execute(context);
					}
					
					
					
					if (question.subject != null && question.subject.length()>0) {
						res = new XQuery("exists("+path+"/subject)").execute(context);
						if (res.equals("false")) {
							query = "declare variable $v external; insert node parse-xml($v)/* into "+path;
						}
						else {
							query = "declare variable $v external; replace node "+path+"/subject with parse-xml($v)/*";
						}
						new XQuery(query).bind("v", "<subject>"+question.subject+"</subject>").execute(context);
					} else {
						query = "delete node "+path+"/subject";
						new XQuery(query).execute(context);
					}
					// TEXT
					if (question.text.length()>0) {
						System.out.println(question.text);
						res = new XQuery("exists("+path+"/text)").execute(context);
						if (res.equals("false")) {
							query = "declare variable $v external; insert node parse-xml($v)/* into "+path;
						}
						else {
							query = "declare variable $v external; replace node "+path+"/text with parse-xml($v)/*";
						}
						new XQuery(query).bind("v", "<text xmlns:qtafi='urn:qtafi'>"+question.text+"</text>").execute(context);
					} else {
						query = "delete node "+path+"/text";
						new XQuery(query).execute(context);
					}
					
					if (question.number.length()>0) {
						res = new XQuery("exists("+path+"/number)").execute(context);
						if (res.equals("false")) {
							query = "declare variable $v external; insert node parse-xml($v)/* into "+path;
						}
						else {
							query = "declare variable $v external; replace node "+path+"/number with parse-xml($v)/*";
						}
						new XQuery(query).bind("v", "<number xmlns:qtafi='urn:qtafi'>"+question.number+"</number>").execute(context);
					} else {
						query = "delete node "+path+"/number";
						new XQuery(query).execute(context);
					}
					// MORETEXT
					if (question.moretext.length()>0) {
						res = new XQuery("exists("+path+"/moretext)").execute(context);
						if (res.equals("false")) {
							query = "declare variable $v external; insert node parse-xml($v)/* into "+path;
						}
						else {
							query = "declare variable $v external; replace node "+path+"/moretext with parse-xml($v)/*";
						}
						new XQuery(query).bind("v", "<moretext xmlns:qtafi='urn:qtafi'>"+question.moretext+"</moretext>").execute(context);
					} else {
						query = "delete node "+path+"/moretext";
						new XQuery(query).execute(context);
					}
					
					// code is trimmed before it is stored, unlike the other text fields.
					if (question.code.length()>0) {
						res = new XQuery("exists("+path+"/code)").execute(context);
						if (res.equals("false")) {
							query = "declare variable $v external; insert node parse-xml($v)/* into "+path;
						}
						else {
							query = "declare variable $v external; replace node "+path+"/code with parse-xml($v)/*";
						}
						new XQuery(query).bind("v", "<code xmlns:qtafi='urn:qtafi'>"+question.code.trim()+"</code>").execute(context);
					} else {
						query = "delete node "+path+"/code";
						new XQuery(query).execute(context);
					}
					
					
					// Each layout map entry becomes an attribute of the layout element, which is
					// created first if needed. Attributes whose keys are no longer in the map stay
					// in place; only an empty map removes the whole layout element.
					if (question.layout.attributes.size()>0) {
						res = new XQuery("exists("+path+"/layout)").execute(context);
						if (res.equals("false")) {
							query = "insert node <layout></layout> into "+path;
							new XQuery(query).execute(context);
						} 
						
						String ex;
						for (String key : question.layout.attributes.keySet()) {
							// key is written directly into the path and into the attribute
							// constructor, so it must be a valid attribute name.
							ex = new XQuery("exists("+path+"/layout/@"+key+")").execute(context);
							if (ex.equals("false")) {
								query = "declare variable $v external; insert node (attribute {'"+key+"'} {$v}) into "+path+"/layout";
							} else {
								query = "declare variable $v external; replace node  "+path+"/layout/@"+key+"  with (attribute {'"+key+"'} {$v})";
							}
							new XQuery(query).bind("v", question.layout.attributes.get(key)).execute(context);
						}
					} else {
						query = "delete node "+path+"/layout";
						new XQuery(query).execute(context);
					}
					
					if (question.filter.filters.size()>0) {
						res = new XQuery("exists("+path+"/filter)").execute(context);
						if (res.equals("false")) {
							query = "declare variable $v external; insert node parse-xml($v)/* into "+path;
						}
						else {
							query = "declare variable $v external; replace node "+path+"/filter with parse-xml($v)/*";
						}
						new XQuery(query).bind("v", "<filter>"+question.filter.toXML()+"</filter>").execute(context);
					} else {
						query = "delete node "+path+"/filter";
						new XQuery(query).execute(context);
					}
					
					// VALUES
					
					if (question.getValues().size()>0) {
						res = new XQuery("exists("+path+"/value)").execute(context);
						if (!res.equals("false")) {
							new XQuery("delete node "+path+"/value").execute(context);		
						}
						Iterator<Value> it = question.getValues().iterator();
						while (it.hasNext()) {
							Value v = it.next();
							// The trimmed key goes into the attribute through an enclosed
							// expression. The label is parsed as a fragment, so it may mix text
							// and elements: key 1 with label Yes gives <value key='1'>Yes</value>.
							new XQuery("declare variable $k external; declare variable $v external; insert node <value key='{$k}'>{parse-xml-fragment($v)}</value> into "+path).bind("k", v.key.trim()).bind("v", v.label).execute(context);
						}
					}
					
					// A CV question without variables gets one named after its id with an empty
					// label. This also changes the caller's Question object.
					if (question.type.equals("CV") && question.getVariables().size()==0) {
						question.getVariables().add(new Variable(question.id,""));
					}
					
					// VARIABLES
					if (question.getVariables().size()>0) {
						// Variables follow the same delete-all-then-insert pattern as values,
						// keeping list order.
						res = new XQuery("exists("+path+"/variable)").execute(context);
						if (!res.equals("false")) {
							new XQuery("delete node "+path+"/variable").execute(context);
						}
						Iterator<Variable> it = question.getVariables().iterator();
						while (it.hasNext()) {
							Variable v = it.next();
							new XQuery("declare variable $k external; declare variable $v external; insert node <variable name='{$k}'>{parse-xml-fragment($v)}</variable> into "+path).bind("k", v.name).bind("v", v.label).execute(context);
						}
						
					} 
					

					
				} 
				
				
				// Reached only when every query above succeeded, so a partial failure never
				// reaches the file.
				new Export(qmlfile).execute(context);
				new Close().execute(context);

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				context.close();
			}
		}
		return true;
	}

	/**
	 * Serializes every result of a prepared query into one string, putting a space before each
	 * item. It uses the processor's own serializer, so text and whitespace come out as stored.
	 * static synchronized locks the same class monitor as the database blocks, so a call from
	 * inside them re-enters the lock instead of waiting.
	 */
	private static synchronized String serialize(QueryProcessor proc) throws Exception {
		/*
		 * including whitespace, text and other stuff
		 */
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Serializer ser = proc.getSerializer(bos);
		Iter iter = proc.iter();
		Item item;
		while((item = iter.next()) != null) {
			bos.write(' ');
			ser.serialize(item);
		}
		return new String(bos.toByteArray());
	}

	
	/**
	 * Writes one node through the identity transformer without an XML declaration.
	 */
	private static synchronized String serialize(BXNode element) throws TransformerException {
		TransformerFactory transFactory = TransformerFactory.newInstance();
		Transformer transformer = transFactory.newTransformer();
		StringWriter buffer = new StringWriter();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.transform(new DOMSource(element),
				new StreamResult(buffer));
		return buffer.toString();
	}
	/**
	 * Serializes each child of the element into one buffer with spaces between them. This yields
	 * the element's inner markup without its wrapper; for example, children A and <b>B</b> give A
	 * <b>B</b>. get, deserialize and getAllVariables read value and variable labels this way.
	 */
	private static synchronized String serializeChildren(Node element) throws TransformerException {
		TransformerFactory transFactory = TransformerFactory.newInstance();
		Transformer transformer = transFactory.newTransformer();
		StringWriter buffer = new StringWriter();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		NodeList list = element.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			transformer.transform(new DOMSource(list.item(i)),
					new StreamResult(buffer));
			if (i < list.getLength()-1) {
				buffer.append(" "); // children are separated by a space
			}
		}

		return buffer.toString();
	}
	/**
	 * Builds a standalone QML fragment for one question in a throwaway database whose root element
	 * is named after the type, then returns the whole document serialized. It adds the same
	 * children update writes, but only non-empty ones, and writes no uid or protectedby. An
	 * exception leaves the result as an empty string.
	 */
	public static String serialize(Question question) {
		Context context = new Context();
		String qml = "";
		synchronized (QuestionDBImpl.class) {
			try {
				// CreateDB takes the XML string itself as input here; type CV, for example, gives
				// the root <CV></CV>.
				new CreateDB("codebook","<"+question.type+"></"+question.type+">").execute(context);
				String query = "";
				String path = "/"+question.type;
				/*
				 * Common properties NO TYPE
				 */
				query = "declare variable $v external; insert node (attribute {'id'} {$v}) into "+path;
				new XQuery(query).bind("v", question.id).execute(context);
				if (question.subject != null && question.subject.length()>0) {
					query = "declare variable $v external; insert node parse-xml($v)/* into "+path;
					new XQuery(query).bind("v", "<subject>"+question.subject+"</subject>").execute(context);
				} 
				/*
				 * TEXT
				 */
				if (question.text.length()>0) {
					query = "declare variable $v external; insert node parse-xml($v)/* into "+path;
					new XQuery(query).bind("v", "<text xmlns:qtafi='urn:qtafi'>"+question.text+"</text>").execute(context);
				}
				/*
				 * NUMBER
				 */
				if (question.number.length()>0) {
					query = "declare variable $v external; insert node parse-xml($v)/* into "+path;
					// Unlike update and the text branch, number, moretext and code are wrapped
					// without the qtafi namespace declaration, so their content must not use the
					// qtafi prefix.
					new XQuery(query).bind("v", "<number>"+question.number+"</number>").execute(context);
				}
				/*
				 * more text
				 */
				if (question.moretext.length()>0 ) {
					query = "declare variable $v external; insert node parse-xml($v)/* into "+path;
					new XQuery(query).bind("v", "<moretext>"+question.moretext+"</moretext>").execute(context);
				}
				/*
				 * code
				 */
				if (question.code.length()>0 ) {
					query = "declare variable $v external; insert node parse-xml($v)/* into "+path;
					new XQuery(query).bind("v", "<code>"+question.code+"</code>").execute(context);
				}
				/*
				 * LAYOUT
				 */
				if (question.layout.attributes.size()>0) {
					query = "insert node <layout></layout> into "+path;
					new XQuery(query).execute(context);
					for (String key : question.layout.attributes.keySet()) {
						query = "declare variable $v external; insert node (attribute {'"+key+"'} {$v}) into "+path+"/layout";
						new XQuery(query).bind("v", question.layout.attributes.get(key)).execute(context);
					}
				} 

				/*
				 * FILTER
				 */
				if (question.filter.filters.size()>0) {
					query = "declare variable $v external; insert node parse-xml($v)/* into "+path;
					new XQuery(query).bind("v", "<filter>"+question.filter.toXML()+"</filter>").execute(context);
				}
				/*
				 * VALUES
				 */
				if (question.getValues().size()>0) {
					Iterator<Value> it = question.getValues().iterator();
					while (it.hasNext()) {
						Value v = it.next();
						new XQuery("declare variable $k external; declare variable $v external; insert node <value key='{$k}'>{parse-xml-fragment($v)}</value> into "+path).bind("k", v.key.trim()).bind("v", v.label).execute(context);
					}
				} 
				
				// Same CV default as in update, and it also changes the passed Question.
				if (question.type.equals("CV") && question.getVariables().size()==0) {
					question.getVariables().add(new Variable(question.id,""));
				}
				if (question.getVariables().size()>0) {
					Iterator<Variable> it = question.getVariables().iterator();
					while (it.hasNext()) {
						Variable v = it.next();
						new XQuery("declare variable $k external; declare variable $v external; insert node <variable name='{$k}'>{parse-xml-fragment($v)}</variable> into "+path).bind("k", v.name).bind("v", v.label).execute(context);
					}
				} 

				// Querying / serializes the whole document node, which becomes the returned QML.
				qml = new XQuery("/").execute(context);
				new Close().execute(context);
				
			
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				context.close();
			}

		}
		return qml;
	}
	
	/**
	 * Parses a fragment like the one serialize produces back into a new Question with a fresh
	 * random uid. type must name the root element. Reads id, the text fields, layout, values and
	 * variables, but not filters or protection. Returns null if the database could not be built,
	 * or a partly filled Question if a later query fails.
	 */
	public static Question deserialize(String qml, String type) {
		Context context = new Context();
		// MAINMEM builds the database in memory, so the throwaway copy leaves no files behind.
		context.options.set(MainOptions.MAINMEM,true);
		Question q = null;
		
		long session = System.currentTimeMillis();
		


		synchronized (QuestionDBImpl.class) {
			try {
				// An XML declaration is prepended, so qml must not carry one of its own.
				new CreateDB("codebook_"+session,"<?xml version=\"1.0\" ?>\n"+qml).execute(context);
				String path = "/"+type;
				q = new Question(UUID.randomUUID().toString(), type);
				// ID MUST
				q.id = new XQuery("data("+path+"/@id)").execute(context);
				
				
				// SUBJECT
				q.subject = new XQuery(path+"/subject/node()").execute(context);
				
				// TEXT
				q.text = new XQuery(path+"/text/node()").execute(context);
				
				// NUMBER
				q.number = new XQuery(path+"/number/node()").execute(context);
				
				// MORETEXT
				q.moretext = new XQuery(path+"/moretext/node()").execute(context);
				
				
				// CODE
				q.code = new XQuery(path+"/code/node()").execute(context);
				
				
				// LAYOUT
				QueryProcessor layoutq = new QueryProcessor(path+"/layout/@*",context);
		        Iter liter = layoutq.iter();
		        Item item;
		        while ((item = liter.next()) != null) {
	        		// Layout attributes are copied by local name, so a prefix on an attribute is
	        		// dropped.
	        		if (item.toJava() instanceof BXNode) {
	        			BXNode bx = (BXNode) item.toJava();
	        			q.layout.attributes.put(bx.getLocalName(), bx.getNodeValue());
	        		} 
	        	}
				
				
				// QUESTION VALUES
				QueryProcessor proc = new QueryProcessor(path+"/value",context);
				Iter iter = proc.iter();
				Item item1;
				while ((item1 = iter.next()) != null) {
					// Only element items become values; text items are skipped.
					if (item1.toJava() instanceof BXText) {
						continue;
					}
					if (item1.toJava() instanceof BXElem) {
						BXElem elem = (BXElem) item1.toJava();
						String valname = serializeChildren(elem);
						q.addValue(new Value(elem.getAttribute("key"),valname));
					} 	   
		        } 
				
				// default value for multiple choice
				if (type.equals("MD") && q.values.size()==0) {
					q.addValue(new Value("1","selected"));
				}
				
				// VARIABLES
				
				proc = new QueryProcessor(path+"/variable",context);
				iter = proc.iter();
				Item item2;
				while ((item2 = iter.next()) != null) {
					if (item2.toJava() instanceof BXElem) {
						BXElem elem = (BXElem) item2.toJava();
						String val = serializeChildren(elem);
						String name = elem.getAttribute("name");
						// The name falls back to x only when getAttribute returns null.
						if (name==null) {
							name ="x";
						}
						q.addVariable(new Variable(name, val));
					} 	   
		        } 
				
				new Close().execute(context);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				context.close();
			}
			
		}
		return q;
	}
	
	
	/**
	 * Loads the element at info.path into a Question. Returns null when that element has no uid.
	 * Otherwise it fills in uid, type from the element name, id, protection, the text fields,
	 * filters, layout, values and variables. On an exception the error is printed and the result
	 * is null or the partly filled Question.
	 */
	@Override
	public Question get(PathInfo info) {
		Context context = new Context();
		context.options.set(MainOptions.CHOP,false);
		// The copy is an in-memory database under a time-based name, separate from the codebook
		// database the editing methods create.
		context.options.set(MainOptions.MAINMEM,true);
		Question q = null;
		long session = System.currentTimeMillis();

		synchronized (QuestionDBImpl.class) {
			try {
				new CreateDB("codebook_"+session,qmlfile).execute(context);
				// ID MUST
				String uid = new XQuery("data("+info.path+"/@uid)").execute(context);
				// A path that selects nothing gives an empty uid, so the method returns null;
				// finally still closes the context.
				if (uid.length()==0) {
					return null;
				}
				// The element name becomes the question type; a CV element, for example, gives
				// type CV.
				String type = new XQuery(info.path+"/name()").execute(context);
				q = new Question(uid, type);
				q.id = new XQuery("data("+info.path+"/@id)").execute(context);
				
				// protectedby holds a user id. An empty or non-numeric value makes parseInt throw,
				// which is ignored, and a negative value also leaves the question unprotected; 42
				// protects it for user 42.
				String prtected = new XQuery("data("+info.path+"/@protectedby)").execute(context);
				int userid = -1;
				try {
					userid = Integer.parseInt(prtected);
					if (userid>=0) {
						q.protect(userid);
					}
				} catch(NumberFormatException e) {
				    
				}
				// SUBJECT
				q.subject = new XQuery(info.path+"/subject/node()").execute(context);
				
				// TEXT
				String te = new XQuery(info.path+"/text/node()").execute(context);
				// Removes the namespace declaration that update added when storing text, so
				// <qtafi:TE xmlns:qtafi="urn:qtafi" size="5"/> comes back with only the prefix and
				// the size attribute.
				q.text = te.replaceAll("xmlns:qtafi=\"urn:qtafi\"", "");
				
				// NUMBER
				q.number = new XQuery(info.path+"/number/node()").execute(context);
				
				// MORETEXT
				String mt = new XQuery(info.path+"/moretext/node()").execute(context);
				q.moretext = mt.replaceAll("xmlns:qtafi=\"urn:qtafi\"", "");
				
				// CODE
				q.code = new XQuery(info.path+"/code/node()").execute(context);
				
				// FILTER
				QueryProcessor proc = new QueryProcessor(info.path+"/filter/*",context);
				Iter iter = proc.iter();
				Item item;
				while ((item = iter.next()) != null) {
					if (item.toJava() instanceof BXElem) {
						BXElem elem = (BXElem) item.toJava();
						addFilter(q.filter, elem);
					} 	   
		        } 
		        
		        
				
				// LAYOUT
				QueryProcessor layoutq = new QueryProcessor(info.path+"/layout/@*",context);
		        Iter liter = layoutq.iter();
		        Item item1;
		        while ((item1 = liter.next()) != null) {
	        		if (item1.toJava() instanceof BXText) {
	        			System.out.println("BXTEXT");
	        			continue;
	        		}
	        		if (item1.toJava() instanceof BXNode) {
	        			BXNode bx = (BXNode) item1.toJava();
	        			q.layout.attributes.put(bx.getLocalName(), bx.getNodeValue());
	        		} 
	        	}
				
				
				// QUESTION VALUES
				proc = new QueryProcessor(info.path+"/value",context);
				iter = proc.iter();
				Item item2;
				while ((item2 = iter.next()) != null) {
					if (item2.toJava() instanceof BXText) {
						continue;
					}
					if (item2.toJava() instanceof BXElem) {
						BXElem elem = (BXElem) item2.toJava();
						String valname = serializeChildren(elem);
						q.addValue(new Value(elem.getAttribute("key"),valname));
					} 	   
		        } 
				
				// default value for multiple choice
				if (type.equals("MD") && q.values.size()==0) {
					q.addValue(new Value("1","selected"));
				}
				
				// VARIABLES
				
				proc = new QueryProcessor(info.path+"/variable",context);
				iter = proc.iter();
				Item item3;
				while ((item3 = iter.next()) != null) {
					if (item3.toJava() instanceof BXElem) {
						BXElem elem = (BXElem) item3.toJava();
						String val = serializeChildren(elem);
						String name = elem.getAttribute("name");
						
						if (name==null) {
							name ="x";
						}
						q.addVariable(new Variable(name, val));
					} 	   
		        } 
				
				new Close().execute(context);
				return q;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				context.close();
			}
			
		}
		
		return q;
	}

	
	
	/**
	 * Collects every variable element and every inline qtafi TE, ME, CV, OR or MD element in the
	 * whole file. Inline fields yield their variable attribute with the label Inline field;
	 * variable elements yield their name and serialized children. If a query fails, the list
	 * gathered so far is returned.
	 */
	@Override
	public List<Variable> getAllVariables() {
		Context context = new Context();
		context.options.set(MainOptions.MAINMEM,true);
		List<Variable> variables = new Vector<Variable>();
		long session = System.currentTimeMillis();
		synchronized (QuestionDBImpl.class) {
			try {
				new CreateDB("codebook_"+session,qmlfile).execute(context);
				
				// The prefix must be declared in the query for the //qtafi: steps to match
				// elements in the urn:qtafi namespace.
				QueryProcessor proc = new QueryProcessor("declare namespace qtafi=\"urn:qtafi\"; //variable | //qtafi:TE | //qtafi:ME | //qtafi:CV | //qtafi:OR | //qtafi:MD" ,context);
				Iter iter = proc.iter();
				Item item;
				while ((item = iter.next()) != null) {
					if (item.toJava() instanceof BXElem) {
						BXElem elem = (BXElem) item.toJava();
						// Inline fields keep their prefix in the node name, which tells them apart
						// from plain variable elements.
						if (elem.getNodeName().startsWith("qtafi:")) {
							String name = elem.getAttribute("variable");
							variables.add(new Variable(name, "Inline field"));
						} else if (elem.getNodeName().equals("variable")) {
							String val = serializeChildren(elem);
							String name = elem.getAttribute("name");
							if (name==null) {
								name ="x";
							}
							variables.add(new Variable(name, val));
						} 	   
					}
		        } 

			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				context.close();
			}
		}
		
		
		
		
		return variables;
	}
	
	
	/**
	 * Adds one filter element below parent. show_group and hide_group become AND or OR group
	 * Filters, filled recursively from their element children; anything else becomes a leaf from
	 * create. Text and comment nodes between elements are skipped, so indentation in the file adds
	 * nothing.
	 */
	static void addRecursiv(Filter parent, Element element) {
		if (element.getNodeName().equals("show_group")) {
			Filter group = group(element);
			NodeList nl = element.getChildNodes();
			if (nl!=null) {
				for (int i=0;i<nl.getLength();i++) {
					Node n = nl.item(i);
					if (n.getNodeType()!=Node.ELEMENT_NODE) {
						continue;
					}
					addRecursiv(group,(Element)n);
				}
			}
			parent.add(group);
		} else if (element.getNodeName().equals("hide_group")) {
			Filter group = group(element);
			NodeList nl = element.getChildNodes();
			if (nl!=null) {
				for (int i=0;i<nl.getLength();i++) {
					Node n = nl.item(i);
					if (n.getNodeType()!=Node.ELEMENT_NODE) {
						continue;
					}
					addRecursiv(group,(Element)n);
				}
			}
			parent.add(group);
		} else {
			parent.add(create(element));
		}
		
		
	}
	
	 /**
	  * Builds a leaf Filter from the variable, value, operator and ref attributes. A missing or
	  * empty operator becomes IS. The label is built from variable, the operator in lower case,
	  * and value: variable q1, operator EQ and value 2 give q1 eq 2.
	  */
	 static Filter create(Element element) {
		String var = element.getAttribute("variable");
		String val = element.getAttribute("value");
		String op = element.getAttribute("operator");
		String ref = element.getAttribute("ref");
		String label = element.getAttribute("label");
		
		Filter ff = new Filter(var,val);
		
		if (ref!=null) {
			ff.ref = ref;
		}
		if (op==null) {
			ff.operator = "IS";
		} else if (op.equals("")) {
			ff.operator = "IS";
		} else {
			ff.operator = op;
		}
		ff.label = ""+var+" "+ff.operator.toLowerCase()+" "+val;
		
		
		return ff;
	}


	 /**
	  * A condition of or, in any letter case, gives an OR group; any other value gives an AND
	  * group.
	  */
	 static Filter group(Element element) {
		Filter group = null;
		String cond = element.getAttribute("condition");
		if (cond.equalsIgnoreCase("or")) {
			group = new Filter(Filter.TYPE_GROUP_OR);
		} else {
			group = new Filter(Filter.TYPE_GROUP_AND);
		}
		return group;		
	}


	 /**
	  * Same dispatch as addRecursiv, but it adds to the FilterRoot. The HIDE type, once set by any
	  * top-level element, is not reset by later show elements.
	  */
	 static void addFilter(FilterRoot root, Element element) {
		// hide_group and hide_if hide the question: the root's type says so for all its filters.
		if (element.getNodeName().startsWith("hide_")) {
			root.type = FilterRoot.HIDE;
		}
		if (element.getNodeName().equals("show_group")) {
			Filter group = group(element);
			NodeList nl = element.getChildNodes();
			if (nl!=null) {
				for (int i=0;i<nl.getLength();i++) {
					Node n = nl.item(i);
					if (n.getNodeType()!=Node.ELEMENT_NODE) {
						continue;
					}
					addRecursiv(group,(Element)n);
				}
			}
			root.add(group);
		} else if (element.getNodeName().equals("hide_group")) {
			Filter group = group(element);
			NodeList nl = element.getChildNodes();
			if (nl!=null) {
				for (int i=0;i<nl.getLength();i++) {
					Node n = nl.item(i);
					if (n.getNodeType()!=Node.ELEMENT_NODE) {
						continue;
					}
					addRecursiv(group,(Element)n);
				}
			}
			root.add(group);
		} else {
			root.add(create(element));
		}
	}

	/**
	 * Adds a new Page with a fresh uid and an empty children element to the codebook, then
	 * exports. The Question is built before the database work, so it is returned even if the
	 * insert fails.
	 */
	@Override
	public Question appendPage() {
		Context context = new Context();
		Question q = null;
		synchronized (QuestionDBImpl.class) {
			try {
				String uid = UUID.randomUUID().toString();
				q = new Question(uid, "Page");
				new CreateDB("codebook",qmlfile).execute(context);
				
				new XQuery("insert node <Page uid='"+uid+"'><children/></Page> into /qtafi/codebook").execute(context);

				new Export(qmlfile).execute(context);
				new Close().execute(context);

			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				context.close();
			}

		}
		return q;
	}
	
	
	/**
	 * Removes the Page at 1-based position page among the codebook Page elements; 1 removes the
	 * first. A position with no Page deletes nothing, but the file is still exported and true is
	 * returned.
	 */
	@Override
	public boolean deletePage(int page) {
		Context context = new Context();
		synchronized (QuestionDBImpl.class) {
			try {
				new CreateDB("codebook",qmlfile).execute(context);
				String query = "delete node /qtafi/codebook/Page["+page+"]";
				new XQuery(query).execute(context);

				new Export(qmlfile).execute(context);
				new Close().execute(context);

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				context.close();
			}

		}
		

		return true;
	}
	
	
	
	
	
	/**
	 * Inserts an empty NEW element with a fresh uid into the children of the element at pos.path.
	 * It works like append with type NEW.
	 */
	@Deprecated
	public Question append(PathInfo pos) {
		Context context = new Context();
		Question q = null;
		synchronized (QuestionDBImpl.class) {
			try {
				new CreateDB("codebook",qmlfile).execute(context);
				
				String uid = UUID.randomUUID().toString();
				q = new Question(uid, "NEW");
				
				String query = "insert node <NEW uid='"+uid+"' />  into "+pos.path+"/children";
				new XQuery(query).execute(context);

				new Export(qmlfile).execute(context);
				new Close().execute(context);
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				context.close();
			}

		}
		return q;
	}
	
	
	/**
	 * Adds an empty element named type with a fresh uid inside pos.path/children and returns a
	 * Question carrying that uid and type. The Question exists before the insert, so it is
	 * returned even when the query fails. type must be a valid element name.
	 */
	@Override
	public Question append(PathInfo pos, String type) {
		Context context = new Context();
		Question q = null;
		synchronized (QuestionDBImpl.class) {
			try {
				new CreateDB("codebook",qmlfile).execute(context);
				
				String uid = UUID.randomUUID().toString();
				q = new Question(uid, type);
				
				String query = "insert node <"+type+" uid='"+uid+"' />  into "+pos.path+"/children";
				System.out.println("xquery "+query);
				new XQuery(query).execute(context);

				new Export(qmlfile).execute(context);
				new Close().execute(context);
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				context.close();
			}

		}
		return q;
	}


	
	
	/**
	 * Like append, but as first puts the new element ahead of the existing children.
	 */
	@Override
	public Question prepend(PathInfo pos, String type) {
		Context context = new Context();
		Question q = null;
		synchronized (QuestionDBImpl.class) {
			try {
				new CreateDB("codebook",qmlfile).execute(context);
				
				String uid = UUID.randomUUID().toString();
				q = new Question(uid, type);
				
				String query = "insert node <"+type+" uid='"+uid+"' /> as first into "+pos.path+"/children";
			
				new XQuery(query).execute(context);

				new Export(qmlfile).execute(context);
				new Close().execute(context);
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				context.close();
			}

		}
		return q;
	}


	
	/**
	 * Inserts the new element as the preceding sibling of the element at pos.path rather than
	 * inside it.
	 */
	@Override
	public Question insertBefore(PathInfo pos, String type) {
		Context context = new Context();
		Question q = null;
		synchronized (QuestionDBImpl.class) {
			try {
				new CreateDB("codebook",qmlfile).execute(context);
				String uid = UUID.randomUUID().toString();
				q = new Question(uid, type);
				
				String query = "insert node <"+type+" uid='"+uid+"' />  before "+pos.path;
				new XQuery(query).execute(context);

				new Export(qmlfile).execute(context);
				new Close().execute(context);
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				context.close();
			}

		}
		return q;
	}


	/**
	 * Inserts the new element as the following sibling of the element at pos.path.
	 */
	@Override
	public Question insertBehind(PathInfo pos, String type) {
		Context context = new Context();
		Question q = null;
		synchronized (QuestionDBImpl.class) {
			try {
				new CreateDB("codebook",qmlfile).execute(context);
				
				String uid = UUID.randomUUID().toString();
				q = new Question(uid, type);
				
				String query = "insert node <"+type+" uid='"+uid+"' />  after "+pos.path;
				new XQuery(query).execute(context);

				new Export(qmlfile).execute(context);
				new Close().execute(context);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				context.close();
			}

		}
		return q;
	}



	
	
	
	
	
	/**
	 * Deletes each element carrying the question's uid, together with its whole subtree. A uid
	 * that matches nothing leaves the content unchanged, yet the file is exported and true is
	 * returned.
	 */
	@Override
	public boolean delete(Question question) {
		if (question==null) {
			throw new IllegalArgumentException("Question is null");
		}
		Context context = new Context();
		synchronized (QuestionDBImpl.class) {
			try {
				new CreateDB("codebook",qmlfile).execute(context);
				
				String query = "delete node //*[@uid='"+question.uid+"']";
				new XQuery(query).execute(context);

				new Export(qmlfile).execute(context);
				new Close().execute(context);

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				context.close();
			}

		}

		return true;
	}
	
	
	/**
	 * Moves by copy, mark and delete. It serializes the element, tags the original with a toremove
	 * attribute, inserts the copy after pos.path, then deletes whatever carries the tag. The copy
	 * comes from XML taken before tagging, so only the original holds the mark.
	 */
	@Override
	public boolean moveBehind(PathInfo pos, Question question) {
		Context context = new Context();
		
		synchronized (QuestionDBImpl.class) {
			try {
				new CreateDB("codebook",qmlfile).execute(context);
				
				// The element is read as serialized XML text and spliced into the insert query,
				// which rebuilds it as a new node with the same uid and all its children.
				String nodeXML = new XQuery("//*[@uid='"+question.uid+"']").execute(context);
				
				// mark node
				String query = "insert node (attribute {'toremove'} {'xx"+question.uid+"'}) into //*[@uid='"+question.uid+"']";
				
				new XQuery(query).execute(context);
				
				// Original and copy share the uid until the delete, which is why removal goes by
				// the toremove mark rather than by uid.
				String query1 = "insert node "+nodeXML+" after "+pos.path;
				new XQuery(query1).execute(context);
				
				String source = "//*[@toremove='xx"+question.uid+"']";
				new XQuery("delete node "+source).execute(context);
				
				
				new Export(qmlfile).execute(context);
				new Close().execute(context);

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				context.close();
			}

		}
		return true;
		
	}
	
	
	/**
	 * Same copy, mark and delete sequence as moveBehind, placing the copy before pos.path.
	 */
	@Override
	public boolean moveBefore(PathInfo pos, Question question) {
		Context context = new Context();
		
		synchronized (QuestionDBImpl.class) {
			try {
				new CreateDB("codebook",qmlfile).execute(context);
			
				String nodeXML = new XQuery("//*[@uid='"+question.uid+"']").execute(context);
				
				
				
				// mark node
				String query = "insert node (attribute {'toremove'} {'xx"+question.uid+"'}) into //*[@uid='"+question.uid+"']";
				
				
				new XQuery(query).execute(context);
				
				String query1 = "insert node "+nodeXML+" before "+pos.path;
				new XQuery(query1).execute(context);
		
				String source = "//*[@toremove='xx"+question.uid+"']";
				new XQuery("delete node "+source).execute(context);
				
				
				new Export(qmlfile).execute(context);
				new Close().execute(context);

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				context.close();
			}

		}
		return true;
		
	}
	
	
	/**
	 * Same copy, mark and delete sequence, placing the copy as the first child of
	 * pos.path/children.
	 */
	@Override
	public boolean moveInsideAsFirst(PathInfo pos, Question question) {
		Context context = new Context();
		
		synchronized (QuestionDBImpl.class) {
			try {
				new CreateDB("codebook",qmlfile).execute(context);
				
				String nodeXML = new XQuery("//*[@uid='"+question.uid+"']").execute(context);
				
				
				
				// mark node
				String query = "insert node (attribute {'toremove'} {'xx"+question.uid+"'}) into //*[@uid='"+question.uid+"']";
				
				
				new XQuery(query).execute(context);
				
				String query1 = "insert node "+nodeXML+" as first into "+pos.path+"/children";
				
				new XQuery(query1).execute(context);
				
				
				String source = "//*[@toremove='xx"+question.uid+"']";
				new XQuery("delete node "+source).execute(context);
				
				
				new Export(qmlfile).execute(context);
				new Close().execute(context);

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				context.close();
			}

		}
		return true;
	}
	
	
	/**
	 * Same copy, mark and delete sequence, placing the copy into pos.path/children after its
	 * existing children.
	 */
	@Override
	public boolean moveInsideAsLast(PathInfo pos, Question question) {
		Context context = new Context();
		
		synchronized (QuestionDBImpl.class) {
			try {
				new CreateDB("codebook",qmlfile).execute(context);
				
				String nodeXML = new XQuery("//*[@uid='"+question.uid+"']").execute(context);
				
				
				// mark node
				String query = "insert node (attribute {'toremove'} {'xx"+question.uid+"'}) into //*[@uid='"+question.uid+"']";
				
				
				new XQuery(query).execute(context);
				
				String query1 = "insert node "+nodeXML+" into "+pos.path+"/children";
				new XQuery(query1).execute(context);
				
				
				
				
				String source = "//*[@toremove='xx"+question.uid+"']";
				new XQuery("delete node "+source).execute(context);
				
				
				new Export(qmlfile).execute(context);
				new Close().execute(context);

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				context.close();
			}

		}
		return true;
	}
	
	/**
	 * Moves the Page at page.path before pos.path with the copy, mark and delete steps. The mark
	 * uses a fresh random value because the source is found by path, not by a question uid.
	 * Positional paths such as Page[2] are evaluated while the original is still in place.
	 */
	@Override
	public boolean movePageBefore(PathInfo pos, PathInfo page) {
		Context context = new Context();
		String u = UUID.randomUUID().toString();
		synchronized (QuestionDBImpl.class) {
			try {
				new CreateDB("codebook",qmlfile).execute(context);
				
				String nodeXML = new XQuery(page.path).execute(context);
				
				
				
				// mark node
				String query = "insert node (attribute {'toremove'} {'xx"+u+"'}) into "+page.path;
				
				new XQuery(query).execute(context);
				
				String query1 = "insert node "+nodeXML+" before "+pos.path;
				new XQuery(query1).execute(context);
				
				
				
				
				String source = "//*[@toremove='xx"+u+"']";
				new XQuery("delete node "+source).execute(context);
				
				
				new Export(qmlfile).execute(context);
				new Close().execute(context);

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				context.close();
			}

		}
		return true;
	}
	
	/**
	 * Mirror of movePageBefore that inserts the copy after pos.path.
	 */
	@Override
	public boolean movePageBehind(PathInfo pos, PathInfo page) {
		Context context = new Context();
		String u = UUID.randomUUID().toString();
		synchronized (QuestionDBImpl.class) {
			try {
				new CreateDB("codebook",qmlfile).execute(context);
				
				String nodeXML = new XQuery(page.path).execute(context);
				
				
				
				// mark node
				String query = "insert node (attribute {'toremove'} {'xx"+u+"'}) into "+page.path;
				
				new XQuery(query).execute(context);
				
				String query1 = "insert node "+nodeXML+" after "+pos.path;
				new XQuery(query1).execute(context);
				
				
				
				
				String source = "//*[@toremove='xx"+u+"']";
				new XQuery("delete node "+source).execute(context);
				
				
				new Export(qmlfile).execute(context);
				new Close().execute(context);

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				context.close();
			}

		}
		return true;
	}
	
	
	/**
	 * Renders the questionnaire file through the stylesheet and appends the result to buf, with
	 * inline qtafi fields turned into HTML inputs. params are passed on as name and value pairs.
	 */
	@Override
	public void transform(StringBuffer buf, String path, InputStream xsltfile, String... params) {
		
		
		
		try {	
			StringWriter result = new StringWriter();
		
			
			transform(result,xsltfile, params);
			
			postProcessToHtml(result,buf);
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	
	/**
	 * Applies the stylesheet to a fresh DOM parse of qmlfile and writes XML, without a
	 * declaration, into sw. params alternate names and values, so {"a","1"} sets parameter a to 1.
	 * An odd count makes params[i+1] throw, and that exception is not among those caught here.
	 */
	private void transform(StringWriter sw, InputStream xsltfile, String... params) {
		try {
	        
	        TransformerFactory transfac = TransformerFactory.newInstance();
	        
	        
	        // Every href from an include, import or document() call is passed on unchanged as a
	        // system id, and the base argument is not consulted.
	        transfac.setURIResolver(new URIResolver() {

	            @Override
	            public Source resolve(String href, String base) {
	                return new StreamSource(href);
	            }
	        });

	        Transformer trans = transfac.newTransformer(new StreamSource(xsltfile));
	        trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	        trans.setOutputProperty(OutputKeys.METHOD, "xml");
	        for (int i=0;i<params.length;i+=2) {
	        	trans.setParameter(params[i], params[i+1]);
	        }
	        StreamResult result = new StreamResult(sw);
	        
	        // Only the parse holds the class lock, so it cannot read the file while a database
	        // method is exporting to it. The transform itself then runs outside the lock.
	        synchronized (QuestionDBImpl.class) {
	        	document = builder.parse(new InputSource(new FileInputStream(qmlfile)));
	        }
	        DOMSource source = new DOMSource(document);
	        trans.transform(source, result);
	        
			
		} catch (TransformerConfigurationException ex) {
			ex.printStackTrace();
		} catch (TransformerException ex) {
			ex.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Replaces self-closing qtafi elements that carry attributes. TE becomes a text input of the
	 * given size, ME a right-aligned text input whose size and maxlength both equal size, CV and
	 * OR radio buttons, MD a checkbox, and PIN a password input. Any other tag is copied
	 * unchanged. The result is appended to buf, and the method returns the whole content of buf.
	 */
	static String postProcessToHtml(StringWriter xmlinput, StringBuffer buf) {
		// Group 1 is the local name and group 3 the attribute text up to the closing slash. A tag
		// with no attributes, such as <qtafi:MD/> or <qtafi:MD />, does not match and is left as
		// it is.
		Pattern tagPattern = Pattern.compile("<qtafi:([\\S]+)(\\s+)([^/>]+)/>");  
		

		Matcher tagMatcher = tagPattern.matcher(xmlinput.toString());
		// Splits attribute text into names and values, with quotes optional: size="20"
		// variable="v1" yields size with 20 and variable with v1.
		Pattern attributesPattern = Pattern.compile("(\\S+)=[\"]?((?:.(?![\"]?\\s+(?:\\S+)=|[>\"]))+.)[\"]?");

	
		int len;
		while (tagMatcher.find()) {
		    if (tagMatcher.groupCount()==3) {
		    	
		    	String tag = tagMatcher.group(1);
		    	
		    	String attrs = tagMatcher.group(3);
		    	Matcher attributesMatcher = attributesPattern.matcher(attrs);
		    	// len resets for each tag. Without a size attribute it stays 0 and the input gets
		    	// size 0; a non-numeric size makes parseInt throw out of this method.
		    	len = 0;
		    	while (attributesMatcher.find()) {
		    		if (attributesMatcher.groupCount()==2) {
			    		String name = attributesMatcher.group(1);
			    		String val = attributesMatcher.group(2);

				    	if (name.equals("size")) {
				    		len = Integer.parseInt(val.replaceAll("\"", ""));
				    	}
			    	}
		    	}
		    	if (tag.equals("TE")) {
		    		
		    		// For example, <qtafi:TE variable="v1" size="20"/> becomes <input type="text"
		    		// size="20" />.
		    		tagMatcher.appendReplacement(buf, "<input type=\"text\" size=\""+len+"\" />");
		    	} else if (tag.equals("ME")) {
		    		tagMatcher.appendReplacement(buf, "<input type=\"text\" maxlength=\""+len+"\" size=\""+len+"\" style=\"text-align:right\" />");
		    	} else if (tag.equals("CV")||tag.equals("OR")) {
		    		tagMatcher.appendReplacement(buf, "<input type=\"radio\" />");
		    	} else if (tag.equals("MD")) {
		    		tagMatcher.appendReplacement(buf, "<input type=\"checkbox\" />");
		    	} else if(tag.equals("PIN")) {
		    		tagMatcher.appendReplacement(buf, "<input type=\"password\" />");
		    	} else {
		    		tagMatcher.appendReplacement(buf, tagMatcher.group());	
			    }
		    } else {
		    	tagMatcher.appendReplacement(buf, tagMatcher.group());
		    }
		    
		}
		// appendTail copies the text after the last match, so buf receives the full output even
		// when nothing matched.
		tagMatcher.appendTail(buf);
		return buf.toString();
	}
	
	
	
	/**
	 * Plain-text counterpart of postProcessToHtml with the same tag and size parsing, but fields
	 * become bracketed blanks. TE gets one underscore per five size units, ME one per unit
	 * followed by a point, CV and OR (), MD [], and PIN [****]. For example, ME with size 3 gives
	 * [___.].
	 */
	static String postProcessToText(StringWriter xmlinput, StringBuffer buf) {
		Pattern tagPattern = Pattern.compile("<qtafi:([\\S]+)(\\s+)([^/>]+)/>");  
		

		Matcher tagMatcher = tagPattern.matcher(xmlinput.toString());
		Pattern attributesPattern = Pattern.compile("(\\S+)=[\"]?((?:.(?![\"]?\\s+(?:\\S+)=|[>\"]))+.)[\"]?");

	
		int len;
		while (tagMatcher.find()) {
		    if (tagMatcher.groupCount()==3) {
		    	
		    	String tag = tagMatcher.group(1);
		    	
		    	String attrs = tagMatcher.group(3);
		    	Matcher attributesMatcher = attributesPattern.matcher(attrs);
		    	len = 0;
		    	while (attributesMatcher.find()) {
		    		if (attributesMatcher.groupCount()==2) {
			    		String name = attributesMatcher.group(1);
			    		String val = attributesMatcher.group(2);

				    	if (name.equals("size")) {
				    		len = Integer.parseInt(val.replaceAll("\"", ""));
				    	}
			    	}
		    	}
		    	if (tag.equals("TE")) {
		    		// Integer division: size 20 gives four underscores, while size 4 gives none,
		    		// so the output is [].
		    		char[] blank = new char[len/5];
		    		Arrays.fill(blank, '_');
		    		tagMatcher.appendReplacement(buf, "["+new String(blank)+"]");
		    	} else if (tag.equals("ME")) {
		    		char[] blank = new char[len];
		    		Arrays.fill(blank, '_');
		    		tagMatcher.appendReplacement(buf, "["+new String(blank)+".]");
		    	} else if (tag.equals("CV")||tag.equals("OR")) {
		    		tagMatcher.appendReplacement(buf, "()");
		    	} else if (tag.equals("MD")) {
		    		tagMatcher.appendReplacement(buf, "[]");
		    	} else if(tag.equals("PIN")) {
		    		tagMatcher.appendReplacement(buf, "[****]");
		    	} else {
		    		tagMatcher.appendReplacement(buf, tagMatcher.group());	
			    }
		    } else {
		    	tagMatcher.appendReplacement(buf, tagMatcher.group());
		    }
		    
		}
		tagMatcher.appendTail(buf);
		return buf.toString();
	}
	
}
