/*
 * Declares the storage contract for one questionnaire. Reads return it either as a TreeNode tree,
 * optionally narrowed by a NodeFilter, or as single Question objects located by a PathInfo
 * expression such as those built by UIDInfo or PageInfo. Writes cover saving and deleting
 * questions, creating them relative to a path, and moving questions and pages before, behind or
 * inside a position. It also covers the options, the full variable list and a template-based
 * transform.
 */
package de.branolix.qtafi4.db;

import de.branolix.qtafi4.model.PathInfo;
import de.branolix.qtafi4.model.Question;
import de.branolix.qtafi4.model.QuestionnaireOptions;
import de.branolix.qtafi4.model.Variable;
import de.branolix.qtafi4.tree.TreeNode;

import java.io.InputStream;
import java.util.List;

public interface QuestionDB {

	/**
	 * Called before any other method, with a name and the questionnaire file path.
	 */
	void init(String project, String qmlfile);

	TreeNode questionnaireInfo();

	TreeNode questionnaireInfo(NodeFilter filter);

	TreeNode getTreeNode(TreeNode root, String uid);

	QuestionnaireOptions getOptions();

	void setOptions(QuestionnaireOptions options);

	/**
	 * A null result means nothing matches this path.
	 */
	Question get(PathInfo path);

	boolean update(Question q);

	boolean delete(Question q);

	Question append(PathInfo path, String type);

	Question prepend(PathInfo path, String type);

	Question insertBefore(PathInfo path, String type);

	Question insertBehind(PathInfo path, String type);

	boolean moveBehind(PathInfo pos, Question question);

	boolean moveBefore(PathInfo pos, Question question);

	boolean moveInsideAsFirst(PathInfo pos, Question question);

	boolean moveInsideAsLast(PathInfo pos, Question question);

	Question appendPage();

	boolean deletePage(int page);

	boolean movePageBehind(PathInfo pos, PathInfo page);

	boolean movePageBefore(PathInfo pos, PathInfo page);

	List<Variable> getAllVariables();

	void transform(StringBuffer result, String src, InputStream templateAsStream, String... paramsKeyValue);

}
