/*
 * Tests QuestionDBImpl against questionnaire files under target/qml. The first test builds a
 * questionnaire step by step: it creates questions and pages, changes them, moves them, inserts
 * around them and deletes them again. The other tests cover options, filtered tree views, round
 * trips of escaped field text, and whether reads leave database entries behind. Each test calls
 * init, then the get, append and update methods. Each test then reads the result back through
 * questionnaireInfo, whose children are pages and whose pages' children are questions. Every field
 * change on a returned Question is followed by update before it is read back.
 */
package de.branolix.qtafi4.db.test;

import de.branolix.qtafi4.db.QuestionDB;
import de.branolix.qtafi4.db.QuestionDBImpl;
import de.branolix.qtafi4.model.Filter;
import de.branolix.qtafi4.model.HeadInfo;
import de.branolix.qtafi4.model.IdInfo;
import de.branolix.qtafi4.model.PageInfo;
import de.branolix.qtafi4.model.PathInfo;
import de.branolix.qtafi4.model.Question;
import de.branolix.qtafi4.model.QuestionnaireOptions;
import de.branolix.qtafi4.model.Value;
import de.branolix.qtafi4.model.Variable;
import de.branolix.qtafi4.tree.PageNode;
import de.branolix.qtafi4.tree.QuestionNode;
import de.branolix.qtafi4.tree.QuestionnaireNode;
import de.branolix.qtafi4.tree.TreeNode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class QuestionDBTest {

    @Test
    public void createQuestionnaire() {
        QuestionDB questiondb = new QuestionDBImpl();

        // Runs against a new questionnaire file in the build folder.
        new File("target/qml").mkdirs();
        new File("target/qml/index.qml").delete();
        // init gets a name and a relative path here, while newQuestionnaire below passes an
        // absolute path; the first test therefore depends on the working directory.
        questiondb.init("test", "target/qml/index.qml");
        // The root is typed as TreeNode and cast to QuestionnaireNode wherever the page count is
        // needed.
        TreeNode node = questiondb.questionnaireInfo();
        // With no page yet, the appends below that target page 1 would have nowhere to go.
        if (((QuestionnaireNode) node).getPageCount() == 0) {
            questiondb.appendPage();
        }
        System.out.println(node);
        // ProgressBar generieren

        Question head = questiondb.get(new IdInfo("progressbar"));
        // Creates the header only when it is absent, so the test can run again on the same file.
        if (head == null) {
            head = questiondb.append(new HeadInfo(), "ProgressBar");
            // The id is set after creation and reaches the store only through update.
            head.id = "progressbar";
            questiondb.update(head);
        }

        // generate QuestionNode
        Question a1 = questiondb.get(new IdInfo("a1"));
        if (a1 == null) {
            // PageInfo without a page number is used here; the later assertions on
            // node.children.get(0) find a1 on the first page.
            a1 = questiondb.append(new PageInfo(), "CV");
            a1.number = "A1";
            a1.id = "a1";
            a1.text = "Hallo Welt";
            questiondb.update(a1);
        }
        // Reads a1 back by XPath to see the stored state, not the object held here.
        Question question = questiondb.get(new PathInfo("//*[@id='a1']"));
        System.out.println(question);
        question.number = "A1";
        // The timestamp makes each run write different text, so a stored update shows in the
        // output.
        question.text = "Hallo Welt  " + System.currentTimeMillis();
        questiondb.update(question);

        // A fresh read after update, compared below with the text that was written.
        Question question1 = questiondb.get(new PathInfo("//*[@id='a1']"));
        System.out.println(question1);
        assertEquals(question.text, question1.text);
        // The type string passed to append comes back as the question's type field.
        assertEquals("ProgressBar", questiondb.get(new IdInfo("progressbar")).type);

        // append Page
        System.out.println("--appendPage--");
        questiondb.appendPage();
        node = questiondb.questionnaireInfo();
        System.out.println(node);
        // The count is the page guaranteed by the check at the top plus the page just appended.
        assertEquals(2, ((QuestionnaireNode) node).getPageCount());

        // prepend b2
        System.out.println("-- create b2--");
        // Page 2 exists only because of the appendPage call just above.
        Question q = questiondb.prepend(new PageInfo(2), "TE");
        System.out.println(q);
        q.number = "B1";
        q.id = "b2";
        q.text = "Eine neue Frage";
        q.addVariable(new Variable("sdfsf"));
        System.out.println("-- update b2--");
        questiondb.update(q);
        System.out.println(q);
        node = questiondb.questionnaireInfo();
        System.out.println(node);
        assertEquals("B1", questiondb.get(new IdInfo("b2")).number);

        questiondb.appendPage();
        System.out.println("-- move b2--");
        // b2 is fetched again by path, not taken from the object q updated above.
        Question q1 = questiondb.get(new PathInfo("//*[@id='b2']"));
        // b2 is moved onto page 3 and that page is then deleted.
        questiondb.moveInsideAsFirst(new PageInfo(3), q1);
        node = questiondb.questionnaireInfo();
        System.out.println(node);
        // Deleting page 3 removes the question placed on it, which the null result below confirms;
        // two pages remain.
        questiondb.deletePage(3);

        assertNull(questiondb.get(new IdInfo("b2")));
        System.out.println("-- delete b2--");

        node = questiondb.questionnaireInfo();
        System.out.println(node);

        // insert a2 behind a1
        System.out.println("-- create behind a2--");
        // insertBehind finds a1 by XPath and creates the MD question after it on the same page, so
        // the page order becomes a1, a12.
        Question q3 = questiondb.insertBehind(new PathInfo("//*[@id='a1']"), "MD");
        System.out.println(q3);
        q3.number = "A2";
        q3.id = "a12";
        q3.text = "Eine neue Frage hinter a1";
        q3.addVariable(new Variable("sdfsf"));
        System.out.println("-- update a2--");
        questiondb.update(q3);
        System.out.println(q3);

        node = questiondb.questionnaireInfo();
        System.out.println(node);
        assertEquals(List.of("a1", "a12"), ids(node.children.get(0)));
        System.out.println("-- delete a2--");
        // delete takes the Question object itself rather than an IdInfo or PathInfo.
        questiondb.delete(q3);
        node = questiondb.questionnaireInfo();
        System.out.println(node);
        assertEquals(List.of("a1"), ids(node.children.get(0)));

        // insert a0 before a1
        System.out.println("-- create before a0--");
        // insertBefore places the new OR question ahead of a1, giving the order a0, a1.
        Question q4 = questiondb.insertBefore(new PathInfo("//*[@id='a1']"), "OR");
        System.out.println(q4);
        q4.number = "AO";
        q4.id = "a0";
        q4.text = "Eine neue Frage bevor a1";
        q4.addVariable(new Variable("sdfsf"));
        System.out.println("-- update a0--");
        questiondb.update(q4);
        System.out.println(q4);

        node = questiondb.questionnaireInfo();
        System.out.println(node);
        assertEquals(List.of("a0", "a1"), ids(node.children.get(0)));
        System.out.println("-- delete a0--");
        // With a0 gone, the first page holds only a1 again, as the final assertion checks.
        questiondb.delete(q4);
        node = questiondb.questionnaireInfo();
        System.out.println(node);

        // page delete
        System.out.println("--deletePage--");
        // Removes the second page again, after the questions around a1 are cleaned up.
        questiondb.deletePage(2);
        node = questiondb.questionnaireInfo();
        System.out.println(node);

        node = questiondb.questionnaireInfo();
        System.out.println(node);
        // Of the two pages left after page 3 was deleted, deleting page 2 leaves one.
        assertEquals(1, ((QuestionnaireNode) node).getPageCount());
        assertEquals(List.of("a1"), ids(node.children.get(0)));
    }

    /**
     * Collects the ids of a page's direct children in tree order; a page with no children yields
     * an empty list.
     */
    private static List<String> ids(TreeNode page) {
        List<String> ids = new ArrayList<>();
        for (TreeNode q : page.children) {
            ids.add(q.id);
        }
        return ids;
    }

    /**
     * Deletes any earlier file of that name so each test starts from an empty questionnaire.
     */
    private static QuestionDB newQuestionnaire(String name) {
        new File("target/qml").mkdirs();
        new File("target/qml/" + name).delete();
        QuestionDB questiondb = new QuestionDBImpl();
        questiondb.init("test", new File("target/qml/" + name).getAbsolutePath());
        return questiondb;
    }

    @Test
    public void optionsAreStoredAndReadBack() {
        QuestionDB questiondb = newQuestionnaire("options.qml");
        questiondb.appendPage();
        QuestionnaireOptions options = new QuestionnaireOptions();
        options.pagedir = "rtl";
        options.formatter = "custom";
        // Options are written through setOptions and read back through a separate getOptions call,
        // so the assertions check the stored values.
        questiondb.setOptions(options);
        QuestionnaireOptions read = questiondb.getOptions();
        assertEquals("rtl", read.pagedir);
        assertEquals("custom", read.formatter);
    }

    @Test
    public void filteredEntriesKeepTheOthersInPlace() {
        QuestionDB questiondb = newQuestionnaire("filter.qml");
        questiondb.appendPage();
        questiondb.appendPage();
        // Each append adds to the end of page 2, so the heading comes before the choice.
        Question first = questiondb.append(new PageInfo(2), "HL");
        first.number = "H1";
        questiondb.update(first);
        Question second = questiondb.append(new PageInfo(2), "CV");
        second.number = "C1";
        questiondb.update(second);
        // Page 1 and the heading are filtered out: page 2 and its single choice keep their data.
        String firstPage = questiondb.questionnaireInfo().children.get(0).uid;
        // The predicate is applied to each node, and nodes for which it returns false are left out
        // of the returned tree.
        TreeNode node = questiondb.questionnaireInfo(n -> !n.uid.equals(firstPage) && !"HL".equals(n.type));
        PageNode page = (PageNode) node.children.get(0);
        // The page keeps its number 2 even though it is now the first child of the filtered tree.
        assertEquals(2, page.page);
        assertEquals(1, page.children.size());
        assertEquals("C1", ((QuestionNode) page.children.get(0)).number);
    }

    @Test
    public void editedFieldsAreStoredAsTypedAndAFailedSaveSaysSo() {
        QuestionDB questiondb = newQuestionnaire("fields.qml");
        Question q = questiondb.append(new PageInfo(1), "CV");
        q.id = "tea";
        // The subject, text, layout attribute, value, variable and filter strings mix quotes,
        // apostrophes, braces, an ampersand and angle brackets, so the round trip tests escaping.
        q.subject = "Tea's \"taste\"";
        q.text = "Rate \"tea\" from {1} to {5}, it's fine";
        q.layout.attributes.put("navigationButtonNext", "Don't stop");
        q.addValue(new Value("1", "{very} good"));
        q.addVariable(new Variable("tea", "Tea's"));
        q.filter.add(new Filter("milk", "it's \"ok\" & <fine>", "IS_NOT"));
        // update returns true when the save succeeded.
        assertTrue(questiondb.update(q));
        Question read = questiondb.get(new IdInfo("tea"));
        assertEquals(q.subject, read.subject);
        assertEquals(q.text, read.text);
        assertEquals("Don't stop", read.layout.attributes.get("navigationButtonNext"));
        assertEquals("{very} good", read.values.get(0).label);
        assertEquals("Tea's", read.variables.get(0).label);
        assertEquals("it's \"ok\" & <fine>", read.filter.filters.get(0).value);
        assertEquals("IS_NOT", read.filter.filters.get(0).operator);

        // a text that is no markup cannot be stored: the save says so and the stored text stays
        read.text = "1 < 2";
        // update returns false here, and the read below shows the earlier text still stored.
        assertFalse(questiondb.update(read));
        assertEquals(q.text, questiondb.get(new IdInfo("tea")).text);
    }

    @Test
    public void readsLeaveNoDatabaseBehind() {
        QuestionDB questiondb = newQuestionnaire("read.qml");
        // Counts entries in the data folder under the directory named by the org.basex.path system
        // property, before and after the reads.
        File data = new File(System.getProperty("org.basex.path"), "data");
        int before = data.list().length;
        questiondb.get(new PageInfo(1));
        questiondb.getAllVariables();
        // deserialize is called statically with a markup string and the expected type, without a
        // QuestionDB instance.
        QuestionDBImpl.deserialize("<CV id=\"a\"/>", "CV");
        // An equal count means neither the page and variable reads nor the deserialize call left a
        // new entry in that folder.
        assertEquals(before, data.list().length);
    }

}
