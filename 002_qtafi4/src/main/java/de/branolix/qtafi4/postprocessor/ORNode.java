/*
 * Turns an OR element into one radio button of a group bound to a stored variable. The first OR
 * for a variable, detected by a registry count of 0, also emits the hidden input that carries the
 * value and registers the column.
 */
package de.branolix.qtafi4.postprocessor;

import de.branolix.qtafi4.QMLRequest;
import de.branolix.qtafi4.data.User;

import org.w3c.dom.Element;

public class ORNode extends PostprocessorNode {

	public ORNode() {
		super("OR");
	}

	@Override
	public void process(Element n, QMLRequest request, User data) {
		document=n.getOwnerDocument(); 
		
		if (n.hasAttribute("variable")) 
		{
			String variable=n.getAttribute("variable");
			
			Element replace=document.createElement("span");
			
			if(request.getColumnRegistry().getRegisterCount(variable)==0) 
			{
				Element hidden=document.createElement("input");
				hidden.setAttribute("type", "hidden");
				hidden.setAttribute("name", variable);
				request.getColumnRegistry().registerColumn(variable);
				hidden.setAttribute("value", data.getValue(variable).toString());
				replace.appendChild(hidden);
			}
			
			// The default button value is 1, and the string form of the stored value decides which
			// button is checked.
			String value="1";
			if (n.hasAttribute("value")) {
				value=n.getAttribute("value");	
			}
			
			Element radio=document.createElement("input");
			radio.setAttribute("id",variable+"-"+value);
			radio.setAttribute("type","radio");
			radio.setAttribute("name","__"+variable);
			radio.setAttribute("value", value);

			// The fourth argument is the register count minus one, so if the first registration
			// raises the count to 1 the script gets 0. Unlike CV, no author onClick is appended.
			radio.setAttribute("onClick","toggle_OR('"+variable+"','-9','"+value+"',"+(request.getColumnRegistry().getRegisterCount(variable)-1)+");");			
			if (n.hasAttribute("style")) 
			{
				radio.setAttribute("style",n.getAttribute("style"));
			}

			if (n.hasAttribute("class")) 
			{
				radio.setAttribute("class",n.getAttribute("class"));
			}
			String datastring=data.getValue(variable).toString();
			if(value.equals(datastring)) 
			{
				radio.setAttribute("checked", "checked");
			}
			replace.appendChild(radio);
			n.getParentNode().replaceChild(replace, n);
		}
	}

}
