/*
 * Root of the questionnaire tree, always with uid "root", whose children are pages; toString
 * prints each child's own text in order.
 */
package de.branolix.qtafi4.tree;

public class QuestionnaireNode extends TreeNode {

	public QuestionnaireNode() {
		super("root");
		type = "codebook";
	}
	
	public void addPage(PageNode page) {
		page.parent = this;
		children.add(page);
	}
	
	public int getPageCount() {
		int p = 0;
		
		for (TreeNode n : children) {
			// Head and Foot nodes overwrite their type, so they are not counted.
			if (n.type.equals("Page")) {
				p++;
			} 
		}
		
		return p;
	}
	
	
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("Questionnaire \n");
		
		for (TreeNode p : children) {
			buf.append(p + "\n");
		}
		
		return buf.toString();
	}
}
