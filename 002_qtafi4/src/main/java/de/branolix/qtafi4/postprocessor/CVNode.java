/*
 * Turns a CV placeholder into HTML form controls bound to a stored user variable: a radio button,
 * or a select list when type is pulldown. Both paths read the variable's current value from the
 * User, register the variable in the request's column registry and put the generated markup in the
 * placeholder's place. Several radio buttons can share one variable, and the registry count
 * ensures that only the first of them emits the hidden field holding the real value.
 */
package de.branolix.qtafi4.postprocessor;

import de.branolix.qtafi4.QMLRequest;
import de.branolix.qtafi4.data.User;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CVNode extends PostprocessorNode {

	public CVNode() {
		super("CV");
	}

	@Override
	public void process(Element n, QMLRequest request, User user) {
		document =n.getOwnerDocument(); 
		// <CV variable="xx"/>		
		if (n.hasAttribute("variable")) 
		{
			String variable = n.getAttribute("variable");
			// Radio is the default, and a type other than radio or pulldown leaves the placeholder
			// unchanged in the tree.
			String type="radio";
			if (n.hasAttribute("type")) {
				type=n.getAttribute("type");
			}
			
			if (type.equals("radio"))
			{
				Element replace = document.createElement("span");
				// A hidden input named after the variable, carrying the stored value, is emitted
				// only while the registry count is still 0. Later radios for the same variable add
				// just their own button, whose name has a double underscore prefix so it does not
				// clash with that field.
				if(request.getColumnRegistry().getRegisterCount(variable)==0) {
					Element hidden = document.createElement("input");
					hidden.setAttribute("type","hidden");
					hidden.setAttribute("name", variable);
					request.getColumnRegistry().registerColumn(variable);
					hidden.setAttribute("value", user.getValue(variable).toString());
					replace.appendChild(hidden);
				}
				// Without a value attribute the button takes -9, the same value toggle_CV receives
				// as its second argument.
				String value="-9";
				if (n.hasAttribute("value")) 
				{
					value=n.getAttribute("value");
				}
				Element radio = document.createElement("input");
				radio.setAttribute("id",variable+"-"+value);
				radio.setAttribute("type","radio");
				radio.setAttribute("name","__"+variable);
				radio.setAttribute("value",value);

				String ocl="";
				if (n.hasAttribute("onClick"))
				{
					ocl=n.getAttribute("onClick");
				}
				// The last argument is the register count minus one at this point, so if the first
				// registration lifted the count to 1 the script gets 0. The author's own onClick
				// script runs after toggle_CV.
				radio.setAttribute("onClick","toggle_CV('"+variable+"','-9','"+value+"',"+(request.getColumnRegistry().getRegisterCount(variable)-1)+");"+ocl);
				if (n.hasAttribute("style")) {
					radio.setAttribute("style",n.getAttribute("style"));
				}	
				if (n.hasAttribute("class")) {
					radio.setAttribute("class",n.getAttribute("class"));
				}
				// The button is pre-checked when the stored value equals this button's value.
				if(value.equals(user.getValue(variable)) ) 
				{
					radio.setAttribute("checked", "checked");
				}
				replace.appendChild(radio);
				n.getParentNode().replaceChild(replace,n);
			} else
				if (type.equals("pulldown"))
				{
					// The select list registers the variable on every occurrence and is itself
					// named after it, so no hidden field is needed.
					request.getColumnRegistry().registerColumn(variable);
					Element replace=document.createElement("select");
					replace.setAttribute("name",variable);
					String ocl="";
					if (n.hasAttribute("onChange"))
					{
						ocl=n.getAttribute("onChange");
					}
					replace.setAttribute("onChange","valueChanged('"+variable+"');"+ocl);
					
					String size="1";
					if (n.hasAttribute("size"))
					{
						size=n.getAttribute("size");
					}
					replace.setAttribute("size",size);
					if (n.hasAttribute("style")) {
						replace.setAttribute("style",n.getAttribute("style"));
					}
					if (n.hasAttribute("class")) {
						replace.setAttribute("class",n.getAttribute("class"));
					}
					// The stored value as text, compared with each option value to mark the
					// selected entry.
					String value=user.getValue(variable).toString();
					
					// Only element children named option or optgroup are copied, with their value
					// and label attributes. Text and other children are dropped.
					NodeList chns=n.getChildNodes();
					for (int i=0; i < chns.getLength(); i++) {
						Node chn=chns.item(i);
						if (chn.getNodeType()==Node.ELEMENT_NODE) {
							if (chn.getLocalName().equals("option")) {
								Element opt=document.createElement("option");
								String v=((Element)chn).getAttribute("value");
								opt.setAttribute("value",v );
								if (v.equals(value)) {
									opt.setAttribute("selected","selected");
								}
								opt.appendChild(document.createTextNode(((Element)chn).getAttribute("label")));
								replace.appendChild(opt);
							} else if (chn.getLocalName().equals("optgroup")) {
							
								Element optgr=document.createElement("optgroup"); 
								optgr.setAttribute("label",((Element)chn).getAttribute("label"));
								NodeList opts=chn.getChildNodes();
								for (int ii=0; ii < opts.getLength(); ii++) {
									Node optn=opts.item(ii);
									// Inside an optgroup only option elements are kept, and each
									// is matched against the stored value like a top-level option.
									if (optn.getNodeType()==Node.ELEMENT_NODE && optn.getLocalName().equals("option")) {
										Element opt=document.createElement("option");
										String v=((Element)optn).getAttribute("value");
										opt.setAttribute("value",v );
										if (v.equals(value)) {
											opt.setAttribute("selected","selected");
										}
										opt.appendChild(document.createTextNode(((Element)optn).getAttribute("label")));
										optgr.appendChild(opt);
									}
								}
								replace.appendChild(optgr);
							}
						}
					}
					n.getParentNode().replaceChild(replace,n);
				}	
		}
		
	}
	
}
