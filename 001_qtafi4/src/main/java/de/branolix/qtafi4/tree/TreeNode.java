/*
 * Base node of the questionnaire tree, keeping a fixed uid, descriptive fields, a parent link and
 * an ordered child list that addNode appends to.
 */
package de.branolix.qtafi4.tree;

import java.util.ArrayList;
import java.util.List;

public abstract class TreeNode {

	public final String uid;
	
	public String label;
	
	public String id;
	
	public String type;
	
	public TreeNode parent;
	
	public List<TreeNode> children = new ArrayList<TreeNode>();
	
	public TreeNode(String uid) {
		this.uid = uid;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void addNode(TreeNode node) {
		node.parent = this;
		children.add(node);
	}
	
	/**
	 * Returns the live list, so changes made by callers alter the tree.
	 */
	public final List<TreeNode> getChildren() {
		return children;
	}
	
	@Override
	public String toString() {
		return label;
	}
}
