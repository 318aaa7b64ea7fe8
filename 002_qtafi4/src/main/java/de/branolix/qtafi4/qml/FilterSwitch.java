/*
 * Prepares filter markup for split evaluation by writing runat attributes onto filter rules and
 * groups. process first collects the names of variables the page itself shows, then finds every
 * filter element and, for each rule or group directly inside it, marks that subtree client when
 * one of its variable rules uses a page variable and server otherwise. Client subtrees also get
 * importfiltervariable elements for their variables that the page lacks. CodebookFilter.evalFilter
 * later evaluates only children marked server.
 */
package de.branolix.qtafi4.qml;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FilterSwitch
{

    /**
     * Variables must be gathered first, because FilterConfig chooses client or server by
     * membership in that list.
     */
    public static void process(Element root)
    {
        Vector<String> pagevars = searchVariables(root);
        traverseFilterElements(pagevars, root);
    }

    private static Vector<String> searchVariables(Element el)
    {
        Vector<String> variables = new Vector<String>();
        searchVariables(variables, el);

        return variables;
    }

    /**
     * Depth-first: variable elements add their name attribute, qtafi: elements other than
     * qtafi:LINK and qtafi:VAR add their variable attribute, and neither kind is descended into;
     * every other element is searched recursively. A name can be added more than once.
     */
    private static void searchVariables(Vector<String> variables, Element el)
    {
        if (el == null)
        {
            return;
        }

        NodeList ch = el.getChildNodes();
        if (ch == null)
        {
            return;
        }

        for (int i = 0; i < ch.getLength(); i++)
        {
            Node n = ch.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE)
            {
                Element childel = (Element) n;

                // return rather than continue, so later siblings at this level are not scanned
                // either; callers higher up still go on with their own remaining children.
                if (childel.getNodeName().equals("reportdata"))
                { // data split off, search no further
                    return;
                } else if (childel.getNodeName().equals("variable"))
                {
                    if (childel.hasAttribute("name"))
                    {
                        variables.add(childel.getAttribute("name"));
                    }
                } else if (childel.getNodeName().startsWith("qtafi:") && !childel.getNodeName().equals("qtafi:LINK") && !childel.getNodeName().equals("qtafi:VAR"))
                {
                    if (childel.hasAttribute("variable"))
                    {
                        variables.add(childel.getAttribute("variable"));
                    }
                } else
                {
                    searchVariables(variables, childel);
                }
            }
        }

    }

    /**
     * Finds filter elements at any depth and passes each to applyOnRoot without searching inside
     * it for further filter elements.
     */
    private static void traverseFilterElements(Vector<String> variables, Element el)
    {
        if (el == null)
        {
            return;
        }

        NodeList ch = el.getChildNodes();
        if (ch == null)
        {
            return;
        }

        for (int i = 0; i < ch.getLength(); i++)
        {
            Node n = ch.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE)
            {
                Element childel = (Element) n;

                if (childel.getNodeName().equals("filter"))
                {
                    applyOnRoot(variables, childel);
                } else
                {
                    traverseFilterElements(variables, childel);
                }
            }
        }
    }

    /**
     * A leaf rule counts here only with a variable attribute; script-based leaves are not filters
     * for this class.
     */
    private static boolean isFilter(Node filterelement)
    {
        if (filterelement.getNodeType() != Node.ELEMENT_NODE)
        {
            return false;
        }

        if (filterelement.getNodeName().equals("ignore_if"))
        {
            if (((Element) filterelement).hasAttribute("variable"))
            {
                return true;
            }
        } else if (filterelement.getNodeName().equals("use_if"))
        {
            if (((Element) filterelement).hasAttribute("variable"))
            {
                return true;
            }
        } else if (filterelement.getNodeName().equals("show_if"))
        {
            if (((Element) filterelement).hasAttribute("variable"))
            {
                return true;
            }
        } else if (filterelement.getNodeName().equals("hide_if"))
        {
            if (((Element) filterelement).hasAttribute("variable"))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Recognises four group names; filter_group, which CodebookFilter does evaluate, is not among
     * them.
     */
    private static boolean isGroup(Node filterelement)
    {
        if (filterelement.getNodeType() != Node.ELEMENT_NODE)
        {
            return false;
        }

        if (filterelement.getNodeName().equals("ignore_group"))
        {
            return true;
        } else if (filterelement.getNodeName().equals("use_group"))
        {
            return true;
        } else if (filterelement.getNodeName().equals("show_group"))
        {
            return true;
        } else if (filterelement.getNodeName().equals("hide_group"))
        {
            return true;
        }

        return false;
    }

    /**
     * Each direct rule or group child gets its own FilterConfig, so client or server is decided
     * per top-level subtree.
     */
    private static void applyOnRoot(Vector<String> variables, Element rootfilter)
    {
        if (rootfilter == null)
        {
            return;
        }

        NodeList ch = rootfilter.getChildNodes();
        if (ch == null)
        {
            return;
        }

        for (int i = 0; i < ch.getLength(); i++)
        {
            Node n = ch.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE)
            {
                if (isFilter(n))
                {
                    applyOnFilter(variables, rootfilter, (Element) n);
                } else if (isGroup(n))
                {
                    applyOnFilter(variables, rootfilter, (Element) n);
                }
            }
        }
    }

    private static void print(String message, Node node)
    {
        Element filter = (Element) node;

        String var = filter.hasAttribute("variable") ? filter.getAttribute("variable") : "no-var";
        System.out.println(message + " - Filter " + filter.getLocalName() + ": " + var);
    }

    /**
     * detect must run before apply: it settles runat and fills filtervars, which apply then writes
     * out and imports from.
     */
    private static void applyOnFilter(Vector<String> variables, Element rootfilter, Element filterelement)
    {

        if (filterelement == null)
        {
            return;
        }

        boolean runatserver = true;
        FilterConfig fg = new FilterConfig();
        fg.rootfilterelement = rootfilter;
        fg.filterelement = filterelement;
        fg.pagevariables = variables;
        fg.detect();


        fg.apply();
    }

    /**
     * pagevariables is the shared page list, filtervars the variables found in this subtree,
     * importvars those already given an import element.
     */
    private static class FilterConfig
    {

        Element rootfilterelement;
        Element filterelement;
        String runat = "server";
        Vector<String> pagevariables;
        Vector<String> importvars = new Vector<String>();
        Vector<String> filtervars = new Vector<String>();

        void pushVar(String var)
        {
            // a variable present on the page moves the filter to the client
            if (pagevariables.contains(var))
            {
                runat = "client";
            }
            filtervars.add(var);
        }

        /**
         * For each subtree variable the page lacks, appends one importfiltervariable element
         * naming it to the root filter element, at most once per variable within this subtree.
         */
        void importVar()
        {
            if (runat.equals("server"))
                return; // Nicht notwendig

            for (String v : filtervars)
            {
                if (!pagevariables.contains(v) && !importvars.contains(v))
                {
                    Element imp = rootfilterelement.getOwnerDocument().createElement("importfiltervariable");
                    imp.setAttribute("name", v);
                    rootfilterelement.appendChild(imp);
                    importvars.add(v);
                }
            }
        }

        void detect()
        {
            detectRecursiv(filterelement);
        }

        /**
         * Rules that already carry runat are not counted, but their children are still visited.
         */
        void detectRecursiv(Element el)
        {
            // this filterelement
            if (FilterSwitch.isFilter(el) && el.hasAttribute("variable") && !el.hasAttribute("runat"))
            {
                pushVar(el.getAttribute("variable"));
            }

            NodeList ch = el.getChildNodes();
            if (ch == null)
            {
                return;
            }

            // call this recursive
            for (int i = 0; i < ch.getLength(); i++)
            {
                Node n = ch.item(i);
                if (n.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element childel = (Element) n;
                    detectRecursiv(childel);
                }
            }

        }

        void apply()
        {
            importVar();
            applyRecursiv(filterelement);
        }

        /**
         * Stamps the decided runat on unmarked variable rules and unmarked groups throughout the
         * subtree; existing runat values stay, so explicit markup wins.
         */
        void applyRecursiv(Element el)
        {
            // this filterelement
            if (FilterSwitch.isFilter(el))
            {
                if (el.hasAttribute("variable") && !el.hasAttribute("runat"))
                {
                    el.setAttribute("runat", runat);
                }
            } else if (FilterSwitch.isGroup(el))
            {
                if (!el.hasAttribute("runat"))
                {
                    el.setAttribute("runat", runat);
                }

            }

            NodeList ch = el.getChildNodes();
            if (ch == null)
            {
                return;
            }

            // call this recursive
            for (int i = 0; i < ch.getLength(); i++)
            {
                Node n = ch.item(i);
                if (n.getNodeType() == Node.ELEMENT_NODE)
                {
                    applyRecursiv((Element) n);
                }
            }

        }
    }
}
