/*
 * Rewrites elements in the urn:qtafi namespace by handing each one to a handler registered under
 * its local name. The constructor registers the handlers, which also gives each one a reference
 * back to this instance. process walks the matching elements under the page's root element in
 * document order and calls processNode on each. processNode looks up the handler by local name and
 * lets it replace or remove the element. Handlers call processSubTree to run the same dispatch
 * over content they insert, and elements whose local name has no handler stay as they are.
 */
package de.branolix.qtafi4.postprocessor;

import de.branolix.qtafi4.QMLRequest;
import de.branolix.qtafi4.data.User;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

public class Postprocessor
{
	/**
	 * Compared with exact, case-sensitive equals by every node filter below, and elements with no
	 * namespace are skipped before the comparison.
	 */
	public static String POSTPROCESSOR_NAMESPACE = "urn:qtafi";
	
	/**
	 * Keyed by PostprocessorNode.getName(). Registering a second handler with the same name
	 * replaces the first.
	 */
	private HashMap<String,PostprocessorNode> nodemap = new HashMap<String,PostprocessorNode>();
	
	public Postprocessor()
	{
		registerNode(new CVNode());
		registerNode(new MDNode());
		registerNode(new ORNode());
		registerNode(new MENode());
		registerNode(new TENode());
		registerNode(new TLNode());
		registerNode(new PINNode());
		registerNode(new HIDDENNode());		
		registerNode(new ERRORNode());	
		registerNode(new USE_IFNode());	
		registerNode(new IGNORE_IFNode());
		registerNode(new VARNode());	
		registerNode(new RECEPTIONNode());
		registerNode(new LANGNode());
		registerNode(new LINKNode());
	}
	
	public void registerNode(PostprocessorNode node)
	{
		// The back-reference is set before the handler is stored, so that its processSubTree can
		// call processNode on this instance.
		node.postprocessor = this;
		nodemap.put(node.getName(), node);
	}
	
	/**
	 * One page at a time: the registered handlers keep the document they work on in a field, and
	 * one Postprocessor serves all requests.
	 */
	@SuppressWarnings("deprecation")
	public synchronized void process(QMLRequest request,User data)
	{
		DocumentTraversal traversal = (DocumentTraversal)request.getQMLDocument().getDocument();
		
		// Without a document nothing is processed, and the method only prints a message.
		if(traversal == null)
		{
			System.out.println("document == null !!");
			return;
		}
		// In a NodeIterator, FILTER_SKIP hides only the element itself and its descendants are
		// still visited, so namespaced elements nested inside ordinary markup are found. The false
		// argument leaves entity references unexpanded.
		NodeIterator iterator = traversal.createNodeIterator(request.getQMLDocument().getRootelement(),NodeFilter.SHOW_ELEMENT, new NodeFilter() {
							public short acceptNode(Node n) {
								if(n.getNamespaceURI()==null) return NodeFilter.FILTER_SKIP;
								if(n.getNamespaceURI().equals(Postprocessor.POSTPROCESSOR_NAMESPACE)) return NodeFilter.FILTER_ACCEPT;
								else
								return NodeFilter.FILTER_SKIP;
							} }, false);
		
		Node n;
		// Handlers replace or remove the current node during this loop. A DOM node iterator stays
		// valid when the node it last returned is removed from the tree.
		while((n = iterator.nextNode())!=null)
		{
			processNode(n, request,data);
		}
	}
	@SuppressWarnings("deprecation")
	public void processSubTree(Node node,QMLRequest request,User data)
	{
		// Unlike process, there is no null check here. The node may be detached, for example a
		// span that a handler has not yet inserted.
		DocumentTraversal traversal = (DocumentTraversal)request.getQMLDocument().getDocument();
		
		NodeIterator iterator = traversal.createNodeIterator(node,NodeFilter.SHOW_ELEMENT, new NodeFilter() {
							public short acceptNode(Node n) {
								if(n.getNamespaceURI()==null) return NodeFilter.FILTER_SKIP;
								if(n.getNamespaceURI().equals(Postprocessor.POSTPROCESSOR_NAMESPACE)) return NodeFilter.FILTER_ACCEPT;
								else
								return NodeFilter.FILTER_SKIP;
							} }, false);
		
		Node n;
		while((n = iterator.nextNode())!=null)
		{
			processNode(n, request,data);
		}
	}
	
	public void processNode(Node pp_node,QMLRequest request,User user)
	{
		String tag = pp_node.getLocalName();
		
		// Tags without a handler are ignored. The cast below holds because the iterators show only
		// element nodes.
		PostprocessorNode ppnode = nodemap.get(tag);
		if(ppnode != null)
		{
			ppnode.process((Element)pp_node, request,user);
		}
		
	}
	
	
	
}
