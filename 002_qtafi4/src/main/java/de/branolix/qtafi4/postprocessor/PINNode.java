/*
 * Replaces a PIN element with a password input named __pin, seven characters wide, that calls
 * onEnter on key presses. Only the class attribute is carried over.
 */
package de.branolix.qtafi4.postprocessor;

import de.branolix.qtafi4.QMLRequest;
import de.branolix.qtafi4.data.User;

import org.w3c.dom.Element;

public class PINNode extends PostprocessorNode {

	public PINNode() {
		super("PIN");
	}

	@Override
	public void process(Element n, QMLRequest request, User user) {
		Element replace=null;
		document = n.getOwnerDocument(); 

		// Password field for PIN
		replace=document.createElement("input");
		replace.setAttribute("type", "password");
		replace.setAttribute("name", "__pin");
		replace.setAttribute("size", "7");
		replace.setAttribute("onKeyPress","onEnter(event)");
		if (n.hasAttribute("class"))
		{
			replace.setAttribute("class",n.getAttribute("class"));
		}
		n.getParentNode().replaceChild(replace,n);
	}

}
