/*
 * Base class for the handler of one namespaced tag. The constructor's name is the registry key,
 * process rewrites a single element, and processSubTree runs dispatch again over nested content
 * through the owning Postprocessor.
 */
package de.branolix.qtafi4.postprocessor;

import de.branolix.qtafi4.QMLRequest;
import de.branolix.qtafi4.data.User;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

public abstract class PostprocessorNode {

	/**
	 * Subclasses set this from the element's owner document at the start of process.
	 * processSubTree reads it, so it is only usable after that assignment.
	 */
	protected Document document;
	protected final String name;
	/**
	 * Assigned by Postprocessor.registerNode and null until then, so processSubTree needs the
	 * handler to be registered first.
	 */
	protected Postprocessor postprocessor;
	
	public PostprocessorNode(String name)
	{
		this.name = name;
	}
		
	public String getName()
	{
		return name;
	}
	
	public abstract void process(Element n,QMLRequest request,User data);
	
	@SuppressWarnings("deprecation")
	public void processSubTree(Node node,QMLRequest request,User data)
	{
		DocumentTraversal traversal = (DocumentTraversal)document;
		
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
			postprocessor.processNode(n, request,data);
		}
	}

}
