package de.branolix.qtafi4.tree;

import java.io.Serializable;

public class QuestionNode extends TreeNode implements Serializable {
	
	private static final long serialVersionUID = 1L;

	public int page;
	
	public String number;
	
	public String subject;
	
	/**
	 * Creates a new Question-Tree-Node
	 * @param uid A unique id for this node
	 */
	public QuestionNode(String uid) {
		// type stays null unless assigned, so toString prints "Type: null".
		super(uid);
	}
	
	/**
	 * Omits page and subject; the output already ends in a newline.
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("\t\tQuestion " + uid + "\n");
		buf.append("\t\t\tType: " + type + "\n");
		buf.append("\t\t\tNumber: " + number + "\n");
		return buf.toString();
	}
	
}
