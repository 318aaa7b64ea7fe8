/*
 * Replaces a VAR element with a span showing the user's value for its variable as text. Optionally
 * the value is first mapped through value children, or the missing marker -9 is hidden.
 */
package de.branolix.qtafi4.postprocessor;

import de.branolix.qtafi4.QMLRequest;
import de.branolix.qtafi4.data.User;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VARNode extends PostprocessorNode
{

	public VARNode() 
	{
		super("VAR");		
	}

	public void process(Element n, QMLRequest request, User data) 
	{
		document = n.getOwnerDocument();
		
		if(!n.hasAttribute("variable")) return;
		String variable = n.getAttribute("variable");
		
		boolean skipmissing = false;
		
		if(n.hasAttribute("skipmissing"))
		{
			if(n.getAttribute("skipmissing").equalsIgnoreCase("true"))
			{
				skipmissing = true;
			}
		}
		
		boolean usevaluemap = false;
		
		if(n.hasAttribute("usevaluemap"))
		{
			if(n.getAttribute("usevaluemap").equalsIgnoreCase("true"))
			{
				usevaluemap = true;
			}
		}
					
		Element replace = document.createElement("span");
		
		String val = data.getValue(variable).toString();
		
		// usevaluemap takes precedence. When both flags are true, skipmissing is ignored, so -9 is
		// shown unless a value child maps it.
		if(usevaluemap)
		{
			NodeList nl = n.getChildNodes();
			if(nl != null)
			{
				// Only direct value children are checked. Each match reassigns val, and later
				// children compare against the new val, so mappings can chain: with key 1 to A,
				// then key A to B, a stored 1 shows B. A value that no child matches is shown
				// unchanged.
				for(int i=0;i<nl.getLength();i++)
				{
					Node nn = nl.item(i);
					
					if(nn.getNodeName().equals("value")&&(nn.getNodeType()==Node.ELEMENT_NODE))
					{
						Element ne = (Element)nn;
						if(ne.hasAttribute("key"))
						{
							if(ne.getAttribute("key").equals(val))
							{
								val = ne.getTextContent();
							}
						}
					}
				}
			}
		}
		else if(skipmissing)
		{
			// With skipmissing, the missing marker -9 is shown as empty text.
			if(val.equals("-9"))
			{
				val = "";
			}
		}
		
		replace.appendChild(document.createTextNode(val));
		
		n.getParentNode().replaceChild(replace, n);			
	}

			

}
