/*
 * Holds one questionnaire item: its fixed uid and type, editable texts, layout settings,
 * variables, value categories and a show/hide filter tree. The validation methods check the id,
 * variable names and category keys against the same character rules. A protection marker records
 * which user id holds the question, with -1 meaning free. clone and set copy field references, so
 * lists, filter and layout end up shared between instances. The static parse methods scan text for
 * bracketed placeholders and qtafi-prefixed tags and print what they find.
 */
package de.branolix.qtafi4.model;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;

public class Question implements Serializable {

    static final long serialVersionUID = 1L;

    public final String uid;
    public final String type;
    /**
     * -1 means no one holds the question. Any value from 0 up is read as the holder's user id by
     * isQuestionProtected, so protect with a negative userid leaves the question unprotected.
     */
    private int protectedBy = -1;
    public String id = "";
    public String path = "";
    public String subject = "";
    public String moretext = "";
    public String number = "";
    public String text = "";
    public String code = "";
    public LayoutData layout = new LayoutData();;
    public List<Variable> variables = new Vector<>();
    public List<Value> values = new Vector<>();
    public FilterRoot filter = new FilterRoot();

    public Question(String uid, String type) {
        this.uid = uid;
        this.type = type;
    }

    @Override
    public Question clone() {
        // Copies references only. The copy shares the variables and values lists, filter and
        // layout with this question, so adding a Variable to one also shows up in the other.
        Question cl = new Question(uid, type);
        cl.protectedBy = protectedBy;
        cl.id = id;
        cl.path = path;
        cl.subject = subject;
        cl.number = number;
        cl.text = text;
        cl.filter = filter;
        cl.code = code;
        cl.moretext = moretext;
        cl.values = values;
        cl.variables = variables;
        cl.layout = layout;
        return cl;
    };

    /**
     * Takes over every editable field and the protection marker from q, again by reference. The
     * uid, type and path of this question stay as they were.
     */
    public void set(Question q) {
        protectedBy = q.protectedBy;
        id = q.id;
        subject = q.subject;
        number = q.number;
        text = q.text;
        filter = q.filter;
        code = q.code;
        moretext = q.moretext;
        values = q.values;
        variables = q.variables;
        layout = q.layout;
    }

    /**
     * Parses text as HTML with Jsoup and returns only its visible text, e.g. "<b>Age</b>?" gives
     * "Age?".
     */
    public String getCleanedText() {
        return Jsoup.parse(text).text();
    }

    public String getCleanedSubject() {
        return Jsoup.parse(subject).text();
    }

    public void setVariables(List<Variable> variables) {
        this.variables = variables;
    }

    public List<Variable> getVariables() {
        return variables;
    }

    public void addVariable(Variable var) {
        variables.add(var);
    }

    public void setValues(List<Value> values) {
        this.values = values;
    }

    public void addValue(Value val) {
        values.add(val);
    }

    public List<Value> getValues() {
        return values;
    }

    /**
     * @return value for MD question
     */
    public String getMDValue() {
        return "1";
    }

    /**
     * @return variable for CV question
     */
    public String getCVVariable() {
        return id;
    }

    /**
     * Display code used by toString: CV shows as SC, MD as MC, and any other type as itself.
     */
    String typeLabel() {
        switch (type) {
        case "CV":
            return "SC";
        case "MD":
            return "MC";
        case "OR":
            return "OR";
        default:
            return type;
        }
    }

    /**
     * check id
     */
    public boolean validId() {
        // Rejects null, empty, and any id containing a space, &, % or +, then any character at or
        // above 128. For example, "q 1" fails on the space and "über" fails on ü.
        if (id == null) {
            return false;
        }
        if (id.length() < 1) {
            return false;
        }
        if (id.contains(" ")) {
            return false;
        }
        ;
        if (id.contains("&")) {
            return false;
        }
        ;
        if (id.contains("%")) {
            return false;
        }
        ;
        if (id.contains("+")) {
            return false;
        }
        ;
        for (int i = 0; i < id.length(); i++) {
            if (!isAscii(id.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    static boolean isAscii(char ch) {
        if (ch < 128) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * check variables
     */
    public boolean validVariables() {

        // Fails on the first variable whose name is null, repeated elsewhere in the list, empty,
        // or containing a space, &, % or +. The pairwise scan is quadratic in the list size, and
        // an empty list passes.
        for (int i = 0; i < variables.size(); i++) {
            Variable var = variables.get(i);
            if (var.name == null) {
                return false;
            }
            ;
            for (int j = 0; j < variables.size(); j++) {
                if (i != j) {
                    if (var.name.equals(variables.get(j).name)) {
                        return false;
                    }
                }
            }
            if (var.name.length() < 1) {
                return false;
            }
            if (var.name.contains(" ")) {
                return false;
            }
            ;
            if (var.name.contains("&")) {
                return false;
            }
            ;
            if (var.name.contains("%")) {
                return false;
            }
            ;
            if (var.name.contains("+")) {
                return false;
            }
            ;
        }
        return true;
    }

    /**
     * check categories
     */
    public boolean validCategories() {
        // Same rules as validVariables, applied to each value key. For example, keys "1" and "1"
        // fail as duplicates, and an empty list passes.
        for (int i = 0; i < values.size(); i++) {
            Value val = values.get(i);
            if (val.key == null) {
                return false;
            }
            for (int j = 0; j < values.size(); j++) {
                if (i != j) {
                    if (val.key.equals(values.get(j).key)) {
                        return false;
                    }
                }
            }
            if (val.key.length() < 1) {
                return false;
            }
            if (val.key.contains(" ")) {
                return false;
            }
            ;
            if (val.key.contains("&")) {
                return false;
            }
            ;
            if (val.key.contains("%")) {
                return false;
            }
            ;
            if (val.key.contains("+")) {
                return false;
            }
            ;
        }
        return true;
    }

    public boolean isQuestionProtected() {
        if (protectedBy >= 0) {
            return true;
        }
        return false;
    }

    public int getProtectedBy() {
        return protectedBy;
    }

    public void protect(int userid) {
        protectedBy = userid;
    }

    public void unprotect() {
        protectedBy = -1;
    }

    /**
     * Start and end offsets of one match, with end exclusive as in Matcher.
     */
    public static class StartEndTuple {

        public final int start;
        public final int end;

        public StartEndTuple(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    static List<StartEndTuple> parseTxt(String txtinput) {
        // Finds blanks of one to ten underscores in square brackets and records the underscores'
        // offsets. "Name [___]" yields start 6, end 9 and prints length 3; eleven underscores in
        // brackets do not match.
        Pattern text = Pattern.compile("\\[([_]{1,10})\\]");
        Matcher textMatcher = text.matcher(txtinput);
        List<StartEndTuple> tps = new Vector<StartEndTuple>();
        while (textMatcher.find()) {

            for (int i = 1; i <= textMatcher.groupCount(); i++) {
                textMatcher.group(i);
                int st = textMatcher.start(i);
                int e = textMatcher.end(i);
                StartEndTuple tp = new StartEndTuple(st, e);
                tps.add(tp);
                System.out.println("txt len " + (e - st));
            }
        }
        return tps;
    }

    static void parseNr(String nrinput) {
        // Matches a bracketed number mask and prints the lengths before and after the dot that is
        // followed only by underscores. For "[__.__]", group 1 backtracks to "__", so it prints
        // "nr len 2.2".
        Pattern text = Pattern.compile("\\[([_\\.]+)([\\.]){1,1}([_]*)\\]");
        Matcher textMatcher = text.matcher(nrinput);
        while (textMatcher.find()) {
            if (textMatcher.groupCount() == 3) {
                int prefix = textMatcher.end(1) - textMatcher.start(1);
                int postfix = textMatcher.end(3) - textMatcher.start(3);
                System.out.println("nr len " + prefix + "." + postfix);
            }
        }
    }

    static void parseXML(String xmlinput) {
        // Each tag match takes the name after qtafi: and the attribute text up to the first / or
        // >. "<qtafi:input size="50">" prints "tag: input", then "attribute: size -> 50".
        Pattern tagPattern = Pattern.compile("<qtafi:([\\S]+)(\\s+)([^/>]+)");
        Matcher tagMatcher = tagPattern.matcher(xmlinput);
        Pattern attributesPattern = Pattern.compile("(\\S+)=[\"]?((?:.(?![\"]?\\s+(?:\\S+)=|[>\"]))+.)[\"]?");
        while (tagMatcher.find()) {
            Matcher attributesMatcher;
            if (tagMatcher.groupCount() == 3) {
                String tag = tagMatcher.group(1);
                String attrs = tagMatcher.group(3);
                attributesMatcher = attributesPattern.matcher(attrs);
                System.out.println("tag: " + tag);
                while (attributesMatcher.find()) {
                    if (attributesMatcher.groupCount() == 2) {
                        String name = attributesMatcher.group(1);
                        String val = attributesMatcher.group(2);
                        System.out.println("attribute: " + name + " -> " + val);

                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        // Builds e.g. "SC - q1 - Age" for type CV, id q1 and subject Age. A subject of only spaces
        // is left out.
        StringBuffer buf = new StringBuffer();
        buf.append(typeLabel());
        buf.append(" - ");
        buf.append(id);
        if (subject.trim().length() > 0) {
            buf.append(" - " + subject);
        }
        return buf.toString();
    }

}
