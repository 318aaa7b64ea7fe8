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
	void init(String path, String filename);

	TreeNode questionnaireInfo();

	TreeNode questionnaireInfo(NodeFilter filter);

	TreeNode getTreeNode(TreeNode root, String idPath);

	QuestionnaireOptions getOptions();

	void setOptions(QuestionnaireOptions options);

	/**
	 * A null result means nothing matches this path.
	 */
	Question get(PathInfo path);

	boolean update(Question q);

	boolean delete(Question q);

	/**
	 * append and prepend place the new question inside the element at path; insertBefore and
	 * insertBehind place it next to that element.
	 */
	Question append(PathInfo path, String type);

	Question prepend(PathInfo path, String type);

	Question insertBefore(PathInfo path, String type);

	Question insertBehind(PathInfo path, String type);

	boolean moveBehind(PathInfo source, Question target);

	boolean moveBefore(PathInfo source, Question target);

	boolean moveInsideAsFirst(PathInfo source, Question target);

	boolean moveInsideAsLast(PathInfo source, Question target);

	Question appendPage();

	/**
	 * Page numbers are counted from 1, as in the index PageInfo builds.
	 */
	boolean deletePage(int page);

	boolean movePageBehind(PathInfo source, PathInfo target);

	boolean movePageBefore(PathInfo source, PathInfo target);

	List<Variable> getAllVariables();

	void transform(StringBuffer result, String src, InputStream templateAsStream, String... paramsKeyValue);

}
