/*
 * Replaces a RECEPTION element that has a variable attribute with a hidden input holding one of
 * the user's values. It registers the variable as a column first, and elements without the
 * attribute stay in place.
 */
package de.branolix.qtafi4.postprocessor;

import de.branolix.qtafi4.QMLRequest;
import de.branolix.qtafi4.data.User;

import org.w3c.dom.Element;

public class RECEPTIONNode extends PostprocessorNode
{
	public RECEPTIONNode() 
	{
		super("RECEPTION");		
	}

	public void process(Element n, QMLRequest request, User data) 
	{
		document = n.getOwnerDocument();
		
		if(!n.hasAttribute("variable")) return;
		String variable = n.getAttribute("variable");
		// The input takes its name from variable, but its value may come from a different key
		// given by requestvar. For example, variable=a with requestvar=b sends the user's value of
		// b under the name a.
		String requestvar = variable;
		
		if(n.hasAttribute("requestvar"))
		{
			requestvar = n.getAttribute("requestvar");
		}
		
		request.getColumnRegistry().registerColumn(variable);
		
		// toString is called directly on the result, so getValue must return non-null for this
		// key.
		String value = data.getValue(requestvar).toString();
		
		System.out.println("RECEPTION  " + requestvar + " = " + value);
		
		Element input = document.createElement("input");
		input.setAttribute("type","hidden");
		input.setAttribute("name", variable);
		input.setAttribute("value", value);
		
		n.getParentNode().replaceChild(input, n);			
	}

			

}
