/*
 * Turns a TE element into a single-line text input bound to its variable and prefilled with the
 * user's value. The input calls valueChanged on each key release. The handler registers the column
 * and adds any enable_if filter script beside the element.
 */
package de.branolix.qtafi4.postprocessor;

import de.branolix.qtafi4.QMLRequest;
import de.branolix.qtafi4.data.User;

import org.w3c.dom.Element;

public class TENode extends PostprocessorNode
{
	/**
	 * Written as the size attribute when the element gives none. A size attribute on the element
	 * is copied without checking.
	 */
	public static final int DEFAULT_SIZE = 40;
	
	public TENode() 
	{
		super("TE");		
	}

	public void process(Element n, QMLRequest request, User data) 
	{
		document = n.getOwnerDocument();
		
		if(!n.hasAttribute("variable")) return;
		String variable = n.getAttribute("variable");
			
		Element replace = document.createElement("input");
		replace.setAttribute("id", variable + "-TE" );
		replace.setAttribute("type","text");
		replace.setAttribute("name", variable);
		
		// handle size attribute
		String size = Integer.toString(DEFAULT_SIZE);
		if(n.hasAttribute("size"))
			size = n.getAttribute("size");
		replace.setAttribute("size", size);
		
		String value = data.getValue(variable).toString();
		
	    // The presence of writeonly is enough, whatever its value. It forces the sentinel -9, so
	    // the field shows empty whatever is stored.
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
		
		// A stored -9, or the one forced by writeonly, becomes an empty value attribute.
		if(value.equals("-9"))
		{
			value = "";
		}
		
		replace.setAttribute("value", value);
		replace.setAttribute("onkeyup", "valueChanged('"+variable+"');");		
		replace.setAttribute("onkeyPress", "return;");
			
		request.getColumnRegistry().registerColumn(variable);
		
		// This must run before replaceChild, because handleFilter appends its script to n's
		// parent, which is null once n is replaced.
		PostprocessorNodeUtils.handleFilter(document, n);
			
		n.getParentNode().replaceChild(replace, n);			
	}

			

}
