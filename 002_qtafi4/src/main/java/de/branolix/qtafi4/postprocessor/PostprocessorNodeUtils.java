/*
 * Builds client-side JavaScript from the enable_if descendants of a form element and appends it as
 * a script element next to that element. For each condition it declares a listener object whose
 * notifyVariableChanged compares another variable's value with a constant, then enables or
 * disables the element's own variable. It attaches that listener to the variable being watched.
 */
package de.branolix.qtafi4.postprocessor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PostprocessorNodeUtils 
{
	
	public static void handleFilter(Document doc,Element n)
	{
		String variable = n.getAttribute("variable");
		
		// getElementsByTagName searches all descendants, not only direct children. If there is no
		// filter descendant or no enable_if descendant, no script is added.
		NodeList nl = n.getElementsByTagName("filter");
		if(nl == null) return;
		if(nl.getLength() == 0) return;
		Element filter = (Element)nl.item(0);
		NodeList enl = n.getElementsByTagName("enable_if");
		if(enl == null) return;
		if(enl.getLength() == 0) return;
		
		StringBuffer scr = new StringBuffer();
		Element sc = doc.createElement("script");
		
		for(int i=0;i<enl.getLength();i++)
		{
			Element enable = (Element)enl.item(i);
			
			// One enable_if without variable or value ends the whole method, so the listeners
			// already built for earlier conditions are discarded as well.
			if(!enable.hasAttribute("variable")) return;
			if(!enable.hasAttribute("value")) return;
			
			String var = enable.getAttribute("variable");
			String val = enable.getAttribute("value");
			// The operator defaults to IS. Any other value than IS or IS_NOT still declares and
			// attaches the listener, but its notify function body is empty.
			String op = "IS";
			if(enable.hasAttribute("operator"))
			{
				op = enable.getAttribute("operator");
			}
			
			// A random number from 0 to 999999 is appended to the global listener names made for
			// each condition.
			String uid = Integer.toString((int)(Math.random() * 1000000));
						
			scr.append("VariableListenerObject"+uid + " = function(){ }\n");
			scr.append("VariableListenerObject"+uid + ".prototype.notifyVariableChanged = function(){\n");
			if(op.equals("IS_NOT"))
			{
				scr.append("if(not_equals(document.qtafi2['"+var+"'].value,'"+val+"')){\n");
				scr.append("enableVariable('"+variable+"');\n");
				scr.append("} else {\n");				
				scr.append("disableVariable('"+variable+"');\n");
				scr.append("}\n");
			}
			else if(op.equals("IS"))
			{
				scr.append("if(equals(document.qtafi2['"+var+"'].value,'"+val+"')){\n");
				scr.append("enableVariable('"+variable+"');\n");
				scr.append("} else {\n");				
				scr.append("disableVariable('"+variable+"');\n");
				scr.append("}\n");
			}
			
			scr.append("}\n");
			scr.append("var listenerobj"+uid + " = new VariableListenerObject" + uid + "();\n");
			scr.append("attachVariableListener('"+var+"',listenerobj" + uid + ");\n");
		}
					
		
		sc.setTextContent(scr.toString());
		// The script goes after the last child of n's parent, so this must run while n is still
		// attached. If n has been detached, getParentNode returns null.
		n.getParentNode().appendChild(sc);
	}
	
}
