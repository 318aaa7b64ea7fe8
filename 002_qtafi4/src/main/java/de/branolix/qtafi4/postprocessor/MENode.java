/*
 * Replaces an ME element with a right-aligned text input bound to a stored variable, registers the
 * variable as a column and passes the element to the shared filter handling.
 */
package de.branolix.qtafi4.postprocessor;

import de.branolix.qtafi4.QMLRequest;
import de.branolix.qtafi4.data.User;

import org.w3c.dom.Element;

public class MENode extends PostprocessorNode {

	public MENode() {
		super("ME");
	}

	@Override
	public void process(Element n, QMLRequest request, User data) {
		document =n.getOwnerDocument(); if(n.hasAttribute("variable"))
		{
			String variable=n.getAttribute("variable");
			Element replace=document.createElement("input");
			replace.setAttribute("id",variable+"-ME");
			replace.setAttribute("type","text");
			replace.setAttribute("name",variable);
			replace.setAttribute("style","text-align:right");

			// The size, 10 by default, also caps the number of characters through maxlength.
			String size="10";
			if (n.hasAttribute("size"))
			{
				size=n.getAttribute("size");
			}
			replace.setAttribute("size", size);
			replace.setAttribute("maxlength", size);

			request.getColumnRegistry().registerColumn(variable);
 			String value=data.getValue(variable).toString();
			// A stored -9 is shown as an empty field.
			if (value.equals("-9")) 
			{
				value="";
			}
			replace.setAttribute("value",value);
			// An author style replaces the default right alignment entirely rather than adding to
			// it.
			if (n.hasAttribute("style")) replace.setAttribute("style",n.getAttribute("style"));
			if (n.hasAttribute("class")) replace.setAttribute("class",n.getAttribute("class"));
			replace.setAttribute("onkeyup","valueChanged('"+variable+"');");
			replace.setAttribute("onkeyPress","return checkInteger(event,'44');");
			// handleFilter is called while n is still in the tree, before it is swapped out.
			PostprocessorNodeUtils.handleFilter(document, n);
			n.getParentNode().replaceChild(replace, n);
		}
	}

}
