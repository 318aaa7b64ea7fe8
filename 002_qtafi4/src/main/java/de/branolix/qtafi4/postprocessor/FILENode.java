/*
 * Declares the FILE postprocessor node and a file-size attribute key constant; its process method
 * makes no change to the element.
 */
package de.branolix.qtafi4.postprocessor;

import de.branolix.qtafi4.QMLRequest;
import de.branolix.qtafi4.data.User;

import org.w3c.dom.Element;

public class FILENode extends PostprocessorNode {

	public  static final String FILE_SIZE="file-size";
	
	public FILENode(String name) {
		super("FILE");
	}

	@Override
	public void process(Element n, QMLRequest request, User user) {
	}

}
