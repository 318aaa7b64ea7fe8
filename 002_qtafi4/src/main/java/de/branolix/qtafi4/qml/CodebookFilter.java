/*
 * Decides whether a page element applies to one User by evaluating the filter markup beneath it.
 * evalFilter and the older evalFilterOld scan the element's first filter child, sending each leaf
 * rule to eval and each group to evalGroup, which combines nested results under a logical
 * condition. A leaf either compares a user variable with a value attribute through compare or,
 * without a variable attribute, runs its text as a BeanShell script through CodeInterpreter.
 * Operator and condition names from attributes become the short constants through parseOperator
 * and parseCondition.
 */
package de.branolix.qtafi4.qml;

import de.branolix.qtafi4.data.User;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CodebookFilter
{

    /**
     * Comparison operator codes produced by parseOperator and dispatched in compare.
     */
    public static final short IS = 1;
    public static final short IS_IGNORE_CASE = 7;
    public static final short IS_NOT = 2;
    public static final short LESS_THAN = 3;
    public static final short LESS_OR_EQUAL_THAN = 4;
    public static final short GREATER_THAN = 5;
    public static final short GREATER_OR_EQUAL_THAN = 6;
    public static final short STARTS_WITH = 8;
    public static final short ENDS_WITH = 9;
    public static final short FILE_EXISTS = 10;

    /**
     * Group condition codes produced by parseCondition and used by evalGroup.
     */
    public static final short AND = 10;
    public static final short OR = 11;
    public static final short NAND = 12;
    public static final short NOR = 13;
    public static final short NOT = 14;
    public static final short XOR = 15; // Entweder A oder B

    /**
     * Returns the first direct child element with the given local name, or null; deeper
     * descendants are not searched.
     */
    private static Element getFirstChild(Element parent, String localName)
    {
        NodeList childNodes = parent.getChildNodes();

        if (childNodes == null)
        {
            return null;
        }

        for (int i = 0; i < childNodes.getLength(); i++)
        {
            Node node = childNodes.item(i);

            if (node.getNodeType() == Node.ELEMENT_NODE && node.getLocalName().equals(localName))
            {
                return (Element) node;
            }
        }

        return null;
    }

    /**
     * An element without an operator attribute compares with IS.
     */
    public static int parseOperator(Element element)
    {
        if (element.hasAttribute("operator"))
        {
            return parseOperator(element.getAttribute("operator"));
        }

        return IS;
    }

    /**
     * Matching ignores case, so LESS_THAN and less_than are the same; any unrecognised name falls
     * back to IS rather than failing.
     */
    public static int parseOperator(String op)
    {
        if (op.equalsIgnoreCase("is"))
        {
            return IS;
        }
        if (op.equalsIgnoreCase("is_ignore_case"))
        {
            return IS_IGNORE_CASE;
        }
        if (op.equalsIgnoreCase("is_not"))
        {
            return IS_NOT;
        }
        if (op.equalsIgnoreCase("less_than"))
        {
            return LESS_THAN;
        }
        if (op.equalsIgnoreCase("less_or_equal_than"))
        {
            return LESS_OR_EQUAL_THAN;
        }
        if (op.equalsIgnoreCase("greater_than"))
        {
            return GREATER_THAN;
        }
        if (op.equalsIgnoreCase("greater_or_equal_than"))
        {
            return GREATER_OR_EQUAL_THAN;
        }
        if (op.equalsIgnoreCase("starts_with"))
        {
            return STARTS_WITH;
        }
        if (op.equalsIgnoreCase("ends_with"))
        {
            return ENDS_WITH;
        }

        return IS;
    }

    /**
     * Matching ignores case; unknown names fall back to OR, which is also evalGroup's default when
     * the condition attribute is absent.
     */
    public static int parseCondition(String op)
    {
        if (op.equalsIgnoreCase("and"))
        {
            return AND;
        }
        if (op.equalsIgnoreCase("or"))
        {
            return OR;
        }
        if (op.equalsIgnoreCase("nand"))
        {
            return NAND;
        }
        if (op.equalsIgnoreCase("nor"))
        {
            return NOR;
        }
        if (op.equalsIgnoreCase("not"))
        {
            return NOT;
        }
        if (op.equalsIgnoreCase("xor"))
        {
            return XOR;
        }

        return OR;
    }

    /**
     * Only the group's direct children named use_if, ignore_if, show_if or hide_if (evaluated by
     * eval) and the group names including filter_group (evaluated recursively) take part, in
     * document order; text and any other element are ignored.
     */
    private static boolean evalGroup(Element group, User data)
    {
        int condition = OR;

        if (group.hasAttribute("condition"))
        {
            condition = parseCondition(group.getAttribute("condition"));
        }

        NodeList filterlist = group.getChildNodes();

        if (filterlist == null)
        {
            return false;
        }

        boolean result = true;
        
        // NOT needs exactly one recognised child and returns its negation; zero or several
        // children raise IllegalArgumentException, though every child is still evaluated first.
        if (condition == NOT)
        {
            boolean not = true;
            int count = 0;
            for (int index = 0; index < filterlist.getLength(); index++)
            {
                Node child = filterlist.item(index);

                if (child.getNodeType() == Node.ELEMENT_NODE)
                {
                    if (child.getLocalName().equals("use_if") || child.getLocalName().equals("ignore_if") || child.getLocalName().equals("show_if") || child.getLocalName().equals("hide_if"))
                    {
                        boolean res = eval((Element) child, data);
                        not = ! res;
                        count++;
                    }
                    else if (child.getLocalName().equals("use_group") || child.getLocalName().equals("show_group") || child.getLocalName().equals("hide_group") || child.getLocalName().equals("ignore_group") || child.getLocalName().equals("filter_group"))
                    {
                        boolean res = evalGroup((Element) child, data);
                        not = ! res;
                        count++;
                    }
                }
            }
            
            
            if (count == 1)
            {
                return not;
            }
            else
            {
                throw new IllegalArgumentException("Illegal number of operators");
            }
        }
        else
        {
            // numresult stays -1 until the first child is seen; XOR uses it to remember that
            // child's truth value as 0 or 1.
            int numresult = -1;
            
            for (int index = 0; index < filterlist.getLength(); index++)
            {
                Node child = filterlist.item(index);

                if (child.getNodeType() == Node.ELEMENT_NODE)
                {
                    if (child.getLocalName().equals("use_if") || child.getLocalName().equals("ignore_if") || child.getLocalName().equals("show_if") || child.getLocalName().equals("hide_if"))
                    {
                        boolean res = eval((Element) child, data);
                        
                        int thisnum = res ? 1 : 0;

                        // AND, NAND, NOR and OR stop at the first child that settles the outcome;
                        // only when none does is the fall-through value after the loop used.
                        if (condition == AND)
                        {
                            if (!result || !res)
                            {
                                return false;
                            }
                        } else if (condition == NAND)
                        {
                            if (!res)
                            {
                                return true;
                            }
                        } else if (condition == NOR)
                        {
                            if (res)
                            {
                                return false;
                            }
                        } else if (condition == OR)
                        {
                            if (res)
                            {
                                return true;
                            }
                        } else if (condition == XOR)
                        {
                                // XOR returns true as soon as a child differs from the first one,
                                // so it means not all equal: true,false gives true,
                                // true,true,false gives true, and true,true gives false.
                                System.out.println(numresult + " <> " + thisnum);
                                if (numresult < 0)
                                {
                                    System.out.println("continue");
                                    result = res;
                                    numresult = thisnum;
                                    continue;
                                }
                                else
                                {
                                    if (numresult != thisnum)
                                    {
                                        System.out.println(numresult + " <> " + thisnum + " true");
                                        return true;
                                    }
                                }
                        }

                        // Carries this child's result forward; for AND it feeds the !result test
                        // at the next child.
                        result = res;
                        numresult = thisnum;
                    } else if (child.getLocalName().equals("use_group") || child.getLocalName().equals("show_group") || child.getLocalName().equals("hide_group") || child.getLocalName().equals("ignore_group") || child.getLocalName().equals("filter_group"))
                    {
                        // Nested groups follow the same per-condition rules as the leaf rules
                        // above.
                        boolean res = evalGroup((Element) child, data);
                        
                        int thisnum = res ? 1 : 0;

                        if (condition == AND)
                        {
                            if (!result || !res)
                            {
                                return false;
                            }
                        } else if (condition == NAND)
                        {
                            if (!res)
                            {
                                return true;
                            }
                        } else if (condition == NOR)
                        {
                            if (res)
                            {
                                return false;
                            }
                        } else if (condition == OR)
                        {
                            if (res)
                            {
                                return true;
                            }
                        } else if (condition == XOR)
                        {
                            if (numresult < 0)
                            {
                                result = res;
                                numresult = thisnum;
                                continue;
                            }
                            else
                            {
                                if (numresult != thisnum)
                                {
                                    return true;
                                }
                            }
                        }

                        result = res;
                        numresult = thisnum;
                    }
                }
            }

            // Reached only when no child decided early: AND and NOR give true, NAND, OR and XOR
            // false, so an empty group is true only for AND and NOR.
            if (condition == AND)
            {
                return true;
            } else if (condition == NAND)
            {
                return false;
            } else if (condition == OR)
            {
                return false;
            } else if (condition == NOR)
            {
                return true;
            } else if (condition == XOR)
            {
                return false;
            }
        }

        return false;
    }

    /**
     * A value beginning with eval(__maxpage) is replaced by the user's __maxpage value as text; a
     * missing value attribute gives -9.
     */
    public static String parseElementValue(Element element, User data)
    {
        if (element.hasAttribute("value"))
        {
            String val = element.getAttribute("value");
            
            if (val.startsWith("eval(__maxpage)"))
                return data.getValue("__maxpage").toString();
            else
                return element.getAttribute("value");
        }

        return "-9";
    }

    /**
     * With a variable attribute, the user's value for that name is compared as a string with the
     * element's value; for example user value 3 with no value attribute and default IS parses 3
     * and -9 and gives false. Otherwise the element text is treated as a script.
     */
    public static boolean eval(Element element, User data)
    {
        if (element.hasAttribute("variable"))
        {
            return compare(data.getValue(element.getAttribute("variable")).toString(), parseElementValue(element, data), parseOperator(element));
        }
        String code = element.getTextContent();

        // Only text longer than five characters after trimming is run; shorter text such as true,
        // four characters, makes the rule false without evaluation.
        if (code.trim().length() > 5)
        {
            // A fresh interpreter per leaf receives every entry of the user's map as a variable
            // plus the user object itself as user.
            CodeInterpreter interpreter = new CodeInterpreter();
            interpreter.setParams(data.toMap());
            interpreter.setParam("user", data);
            return interpreter.interpret(code, Boolean.FALSE);
        }

        return false;
    }

    /**
     * Walks the direct children of the first filter child in order; a true ignore_if or
     * ignore_group returns false at once, a true use_if or use_group returns true at once, and no
     * filter child means true.
     */
    public static boolean evalFilterOld(Element element, User data)
    {


        Element filter = getFirstChild(element, "filter");

        if (filter == null)
        {
            return true;
        }

        NodeList filterlist = filter.getChildNodes();

        if (filterlist == null)
        {
            return true;
        }


        // If nothing returned early, the last evaluated rule's kind decides: after a use rule the
        // element is dropped, after an ignore rule or with no rules it is kept. A lone false
        // use_if gives false, a lone false ignore_if gives true.
        boolean ignore = true;

        for (int i = 0; i < filterlist.getLength(); i++)
        {
            Node n = filterlist.item(i);

            if (n == null)
            {
                return true;
            }

            if (n.getNodeType() == Node.ELEMENT_NODE)
            {
                Element en = (Element) n;

                if (n.getLocalName().equals("ignore_if"))
                {
                    boolean res = eval(en, data);
                    ignore = true;
                    if (res != false)
                    {
                        return false;
                    }
                } else if (n.getLocalName().equals("ignore_group"))
                {
                    boolean res = evalGroup(en, data);

                    ignore = true;
                    if (res != false)
                    {
                        return false;
                    }
                } else if (n.getLocalName().equals("use_if"))
                {
                    boolean res = eval(en, data);

                    ignore = false;
                    if (res != false)
                    {
                        return true;
                    }
                } else if (n.getLocalName().equals("use_group"))
                {
                    boolean res = evalGroup(en, data);

                    ignore = false;
                    if (res != false)
                    {
                        return true;
                    }
                }
            }
        }


        return ignore;
    }

    /**
     * Same decision as evalFilterOld with show_ and hide_ names as aliases, but only children
     * whose runat equals server, ignoring case, are considered; every other child is skipped and
     * leaves the fall-through value untouched, so a filter with no server rules yields true.
     */
    public static boolean evalFilter(Element element, User data)
    {


        Element filter = getFirstChild(element, "filter");

        if (filter == null)
        {
            return true;
        }

        NodeList filterlist = filter.getChildNodes();

        if (filterlist == null)
        {
            return true;
        }


        boolean ignore = true;

        for (int i = 0; i < filterlist.getLength(); i++)
        {
            Node n = filterlist.item(i);

            if (n == null)
            {
                return true;
            }

            if (n.getNodeType() == Node.ELEMENT_NODE)
            {
                Element en = (Element) n;

                // FilterSwitch writes runat on rules that carry a variable attribute and on
                // groups; other leaves have runat only if the markup sets it.
                if (en.hasAttribute("runat"))
                {
                    String runat = en.getAttribute("runat");
                    
                    if (runat.equalsIgnoreCase("server"))
                    {
                    
                        if (n.getLocalName().equals("ignore_if") || n.getLocalName().equals("hide_if"))
                        {
                            boolean res = eval(en, data);
                            ignore = true;
                            if (res != false)
                            {
                                return false;
                            }
                        } else if (n.getLocalName().equals("ignore_group") || n.getLocalName().equals("hide_group"))
                        {
                            boolean res = evalGroup(en, data);

                            ignore = true;
                            if (res != false)
                            {
                                return false;
                            }
                        } else if (n.getLocalName().equals("use_if") || n.getLocalName().equals("show_if"))
                        {
                            boolean res = eval(en, data);

                            ignore = false;
                            if (res != false)
                            {
                                return true;
                            }
                        } else if (n.getLocalName().equals("use_group") || n.getLocalName().equals("show_group"))
                        {
                            boolean res = evalGroup(en, data);

                            ignore = false;
                            if (res != false)
                            {
                                return true;
                            }
                        }
                    
                    }
                }
            }
        }


        return ignore;
    }

    /**
     * IS and IS_IGNORE_CASE pass comp through, IS_NOT negates it, and any other operator gives
     * false.
     */
    public static boolean compare(boolean comp, int operator)
    {
        switch (operator)
        {
            case IS:
                return comp;
            case IS_NOT:
                return !comp;
            case IS_IGNORE_CASE:
                return comp;
        }

        return false;
    }

    /**
     * Compares as ints when both strings parse, otherwise as strings: 10 against 9 with LESS_THAN
     * is false numerically, while b10 against b9 is true because the string comparison meets 1
     * before 9.
     */
    public static boolean compare(String vv, String cc, int operator)
    {
        int v = -9;
        int c = -9;

        try
        {
            // If either parse throws, control moves to the string branch, so input such as 5
            // against abc is compared as text.
            v = Integer.parseInt(vv);
            c = Integer.parseInt(cc);


            switch (operator)
            {
                case IS:
                    if (v == c)
                    {
                        return true;
                    }
                    return false;
                case IS_NOT:
                    if (v != c)
                    {
                        return true;
                    }
                    return false;
                case LESS_THAN:
                    if (v < c)
                    {
                        return true;
                    }
                    return false;
                case LESS_OR_EQUAL_THAN:
                    if (v <= c)
                    {
                        return true;
                    }
                    return false;
                case GREATER_THAN:
                    if (v > c)
                    {
                        return true;
                    }
                    return false;
                case GREATER_OR_EQUAL_THAN:
                    if (v >= c)
                    {
                        return true;
                    }
                    return false;
                case IS_IGNORE_CASE:
                    if (v == c)
                    {
                        return true;
                    }
                    return false;
                // Prefix and suffix tests use the original strings even for numbers, so 123 starts
                // with 12.
                case STARTS_WITH:
                    return vv.startsWith(cc);
                case ENDS_WITH:
                    return vv.endsWith(cc);
            }
        } catch (java.lang.NumberFormatException e)
        {
            switch (operator)
            {
                case IS:
                    return vv.equals(cc);
                case IS_NOT:
                    return !vv.equals(cc);
                // String.compareTo orders lexicographically by UTF-16 code unit and is
                // case-sensitive.
                case LESS_THAN:
                    if (vv.compareTo(cc) < 0)
                    {
                        return true;
                    }
                    return false;
                case LESS_OR_EQUAL_THAN:
                    if (vv.compareTo(cc) <= 0)
                    {
                        return true;
                    }
                    return false;
                case GREATER_THAN:
                    if (vv.compareTo(cc) > 0)
                    {
                        return true;
                    }
                    return false;
                case GREATER_OR_EQUAL_THAN:
                    if (vv.compareTo(cc) >= 0)
                    {
                        return true;
                    }
                    return false;
                case IS_IGNORE_CASE:
                    return vv.equalsIgnoreCase(cc);
                case STARTS_WITH:
                    return vv.startsWith(cc);
                case ENDS_WITH:
                    return vv.endsWith(cc);
            }
        }

        // Any operator code missing from the switch that ran yields false.
        return false;
    }
}
