/*
 * Replaces a HIDDEN placeholder with a hidden input named after its variable attribute and
 * registers that variable as a column in the request.
 */
package de.branolix.qtafi4.postprocessor;

import de.branolix.qtafi4.QMLRequest;
import de.branolix.qtafi4.data.User;

import org.w3c.dom.Element;

public class HIDDENNode extends PostprocessorNode {

	public HIDDENNode() {
		super("HIDDEN");
	}

	@Override
	public void process(Element n, QMLRequest request, User user) {
		document=n.getOwnerDocument(); 
		// <HIDDEN variable="xx" staticvalue="1"/>
		
		if(n.hasAttribute("variable")) 
		{
			String variable=n.getAttribute("variable");
			
			Element replace=document.createElement("input");
			replace.setAttribute("type","hidden");
			replace.setAttribute("name",variable);
			// A staticvalue attribute fixes the submitted value; otherwise the user's stored value
			// is written. Without a variable attribute the placeholder stays as it is.
			if (n.hasAttribute("staticvalue")) {
				request.getColumnRegistry().registerColumn(variable);
				user.getValue(variable);
				replace.setAttribute("value",n.getAttribute("staticvalue"));
			} else {
				request.getColumnRegistry().registerColumn(variable);
				replace.setAttribute("value",user.getValue(variable).toString());	
			}
			n.getParentNode().replaceChild(replace, n);
		}
	}

}
