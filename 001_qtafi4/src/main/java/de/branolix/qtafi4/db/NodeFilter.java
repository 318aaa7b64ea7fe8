/*
 * Predicate that decides whether a TreeNode is kept, as passed to QuestionDB.questionnaireInfo.
 */
package de.branolix.qtafi4.db;

import de.branolix.qtafi4.tree.TreeNode;

public interface NodeFilter {

    public boolean accept(TreeNode node);
}
