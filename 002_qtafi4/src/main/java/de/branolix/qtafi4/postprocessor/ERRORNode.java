/*
 * Shows an authentication error message in place of an ERROR placeholder when the request carries
 * that error, and removes the placeholder otherwise.
 */
package de.branolix.qtafi4.postprocessor;

import de.branolix.qtafi4.QMLRequest;
import de.branolix.qtafi4.SurveyError;
import de.branolix.qtafi4.data.User;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ERRORNode extends PostprocessorNode {

	public ERRORNode() {
		super("ERROR");
	}

	@Override
	public void process(Element n, QMLRequest request, User user) {
		document =n.getOwnerDocument();
		
		SurveyError err=request.getError();		
		
		if (err==SurveyError.AUTHENTICATIONERROR) 
		{
			Element replace=document.createElement("span");
			// This text is the default when no child is named message. If several children match,
			// case-insensitively, the last one wins.
			String message="ERROR";
			NodeList chns=n.getChildNodes();
			for (int i=0; i < chns.getLength(); i++)
			{
				Node chn=chns.item(i);
				if (chn.getNodeName().equalsIgnoreCase("message"))
				{
					message=chn.getTextContent();
				}
			}
			Element htmlmess=document.createElement("span");
			htmlmess.appendChild(document.createTextNode(message));
			htmlmess.setAttribute("class","errormessage");
			replace.appendChild(htmlmess);
			n.getParentNode().replaceChild(replace,n);
		} else
		{
			n.getParentNode().removeChild(n);
		}
	}
	
}
