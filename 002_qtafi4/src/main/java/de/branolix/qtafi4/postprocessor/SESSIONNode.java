/*
 * Replaces a SESSION element that has a variable attribute with a hidden input named after that
 * variable and holding the user's current value for it. Unlike RECEPTIONNode, no column is
 * registered, and elements without the attribute stay in place.
 */
package de.branolix.qtafi4.postprocessor;

import de.branolix.qtafi4.QMLRequest;
import de.branolix.qtafi4.data.User;

import org.w3c.dom.Element;

public class SESSIONNode extends PostprocessorNode
{
	public SESSIONNode() 
	{
		super("SESSION");		
	}

	public void process(Element n, QMLRequest request, User data) 
	{
		document = n.getOwnerDocument();
		
		if(!n.hasAttribute("variable")) return;
		String variable = n.getAttribute("variable");
			
		Element replace = document.createElement("input");
		replace.setAttribute("type","hidden");
		replace.setAttribute("name", variable);		
		replace.setAttribute("value", data.getValue(variable).toString());
		
		n.getParentNode().replaceChild(replace, n);			
	}

			

}
