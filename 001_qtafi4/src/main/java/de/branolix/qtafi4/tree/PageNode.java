package de.branolix.qtafi4.tree;

import java.io.Serializable;

public class PageNode extends TreeNode implements Serializable {

	private static final long serialVersionUID = 1L;

	public int page;
	
	/**
	 * Creates a new Page-Tree-Node
	 * @param uid A unique id for this node
	 */
	public PageNode(String uid) {
		super(uid);
		// Subclasses overwrite this after super returns, so only plain pages stay "Page".
		type = "Page";
	}
	
	/**
	 * Return the label of this page node
	 * @return The label
	 */
	public String getLabel() {
		// Null until label is set; Head and Foot override this with fixed text.
		return label;
	}
	
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("\tPage" + page + " " + uid + "\n");
		
		for (TreeNode q : children) {
			buf.append(q + "\n");
		}
		
		return buf.toString();
	}
}
