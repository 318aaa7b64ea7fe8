/*
 * Keeps or drops the content of an IGNORE_IF element depending on a codebook filter evaluated
 * against the user's data.
 */
package de.branolix.qtafi4.postprocessor;

import de.branolix.qtafi4.QMLRequest;
import de.branolix.qtafi4.data.User;
import de.branolix.qtafi4.qml.CodebookFilter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IGNORE_IFNode extends PostprocessorNode {

	public IGNORE_IFNode() {
		super("IGNORE_IF");
	}

	@Override
	public void process(Element n, QMLRequest request, User data) {

		document=n.getOwnerDocument(); 
		if (n.hasAttribute("variable")) 
		{				
			Element replace=document.createElement("span");
			boolean condition=CodebookFilter.eval(n, data);
			// When the filter is false, the children are deep-cloned into a span and postprocessed
			// there before the span takes the element's place. When it is true, the element and
			// all its content are removed.
			if (condition==false) {
				NodeList chns=n.getChildNodes();
				for (int i=0; i < chns.getLength(); i++) {
					Node chn=chns.item(i);
					Node copy= chn.cloneNode(true);
					replace.appendChild(copy);
				}
				postprocessor.processSubTree(replace, request, data);
				n.getParentNode().replaceChild(replace,n);
			} else
			{
				n.getParentNode().removeChild(n);
			}
		}
	}

}
