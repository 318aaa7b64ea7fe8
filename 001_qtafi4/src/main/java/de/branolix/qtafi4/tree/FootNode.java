package de.branolix.qtafi4.tree;

public class FootNode extends PageNode {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new Foot-Tree-Node
	 * @param uid A unique id for this node
	 */
	public FootNode(String uid) {
		super(uid);
		// Overrides the "Page" type set by super, so getPageCount skips foot nodes.
		this.type = "Foot";
	}
	
	/**
	 * Return the label of this Foot node
	 * @return The label
	 */
	public String getLabel() {
		return "Foot";
	}
	
}
