package de.branolix.qtafi4.tree;

public class HeadNode extends PageNode {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Creates a new Head-Tree-Node
	 * @param uid A unique id for this node
	 */
	public HeadNode(String uid) {
		super(uid);
		// Replaces the "Page" type from super, so getPageCount does not count heads.
		this.type = "Head";
	}
	
	/**
	 * Return the label of this Head node
	 * @return The label
	 */
	public String getLabel() {
		return "Head";
	}
	
}
