/*
 * Turns a TL element into a textarea named after its variable, holding the user's value as its
 * text. It registers the column, and the size defaults to 60 columns by 5 rows unless width or
 * height is given.
 */
package de.branolix.qtafi4.postprocessor;

import de.branolix.qtafi4.QMLRequest;
import de.branolix.qtafi4.data.User;

import org.w3c.dom.Element;

public class TLNode extends PostprocessorNode 
{

	public TLNode() {
		super("TL");		
	}

	public void process(Element n, QMLRequest request, User data) 
	{
		document = n.getOwnerDocument();
		
		if(!n.hasAttribute("variable")) return;
		String variable = n.getAttribute("variable");
			
		// register column
		request.getColumnRegistry().registerColumn(variable);
		
		Element replace = document.createElement("textarea");			
		replace.setAttribute("name", variable);
		
		// handle size
		String width = "60";
		if(n.hasAttribute("width"))
			width = n.getAttribute("width");
		
		replace.setAttribute("cols", width);
		
    	String height = "5";
		if(n.hasAttribute("height"))
			height = n.getAttribute("height");
		
		replace.setAttribute("rows", height);
		
		// set value
		String value = data.getValue(variable).toString();
		
		// Only the presence of writeonly matters, not its value. It forces -9 so the stored value
		// is never shown.
		if(n.hasAttribute("writeonly"))
		{
			value = "-9";
		}
		
		if(n.hasAttribute("style"))
		{
			replace.setAttribute("style", n.getAttribute("style"));
		}
		
		if(n.hasAttribute("class"))
		{
			replace.setAttribute("class", n.getAttribute("class"));
		}
		
		// Unlike TENode, -9 becomes a single space, not an empty string. The textarea therefore
		// always gets a text node that is not empty.
		if(value.equals("-9"))
		{
			value = " ";
		}
		
		replace.appendChild(document.createTextNode(value));
		
		n.getParentNode().replaceChild(replace, n);
		
	}

}
