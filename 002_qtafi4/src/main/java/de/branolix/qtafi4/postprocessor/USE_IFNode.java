/*
 * Keeps or drops the content of a USE_IF element depending on CodebookFilter.eval for this user.
 * When kept, the content is processed and put in place of the element inside a span.
 */
package de.branolix.qtafi4.postprocessor;

import de.branolix.qtafi4.QMLRequest;
import de.branolix.qtafi4.data.User;
import de.branolix.qtafi4.qml.CodebookFilter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class USE_IFNode extends PostprocessorNode
{

	public USE_IFNode() 
	{
		super("USE_IF");		
	}

	public void process(Element n, QMLRequest request, User data) 
	{
		document = n.getOwnerDocument();
		
		// The variable attribute is only checked for presence here. Without it, the element stays
		// unprocessed.
		if(!n.hasAttribute("variable")) return;		
			
		Element replace = document.createElement("span");
		
		boolean b = CodebookFilter.eval(n, data);
		
		if(b == true)
		{
			// clone and insert the child nodes			
			NodeList chns = n.getChildNodes();
			for(int i=0;i<chns.getLength();i++)
			{
				Node chn = chns.item(i);
				// Deep copies go into a detached span. processSubTree handles the namespaced
				// elements inside them before the span replaces n.
				Node nn = chn.cloneNode(true);				
				replace.appendChild(nn);
			}
			
			postprocessor.processSubTree(replace, request, data);
			
			n.getParentNode().replaceChild(replace, n);
		}
		else 
		{
			// A false result removes n together with all its content.
			n.getParentNode().removeChild(n);
		}
	}

}
