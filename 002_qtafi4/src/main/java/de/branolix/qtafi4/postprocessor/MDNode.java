/*
 * Turns an MD element into a checkbox with value 1 plus a hidden input carrying the stored value,
 * and registers the variable as a column.
 */
package de.branolix.qtafi4.postprocessor;

import de.branolix.qtafi4.QMLRequest;
import de.branolix.qtafi4.data.User;

import org.w3c.dom.Element;

public class MDNode extends PostprocessorNode {

	public MDNode() {
		super("MD");
	}

	@Override
	public void process(Element n,QMLRequest request, User user) 
	{
		document=n.getOwnerDocument(); 
		
		if (n.hasAttribute("variable")) 
		{
			String variable=n.getAttribute("variable");
			Element replace=document.createElement("span");
			// Unlike the CV and OR radios, the hidden field is emitted for every MD element
			// whatever the registry count.
			Element hidden=document.createElement("input");
			hidden.setAttribute("type","hidden");
			hidden.setAttribute("name",variable);
			request.getColumnRegistry().registerColumn(variable);
			hidden.setAttribute("value",user.getValue(variable).toString());

			replace.appendChild(hidden);

			Element chck=document.createElement("input");
			chck.setAttribute("id",variable+"-1");			
			chck.setAttribute("type","checkbox");
			chck.setAttribute("name","__"+variable);
			chck.setAttribute("value","1");
			if (n.hasAttribute("style")) chck.setAttribute("style",n.getAttribute("style"));
			if (n.hasAttribute("class")) chck.setAttribute("class",n.getAttribute("class"));

			String ocl="";
			if (n.hasAttribute("onClick"))
			{
				ocl=n.getAttribute("onClick");
			}
			chck.setAttribute("onClick","toggle_MD('"+variable+"','-9','1');"+ocl);
			// The box is checked only when the stored value is the string 1. toggle_MD gets -9 and
			// 1 as its other arguments, and the author's onClick runs after it.
			if("1".equals(user.getValue(variable)))
			{
				chck.setAttribute("checked", "checked");
			}
			replace.appendChild(chck);
			n.getParentNode().replaceChild(replace,n);
		}
	}

}
