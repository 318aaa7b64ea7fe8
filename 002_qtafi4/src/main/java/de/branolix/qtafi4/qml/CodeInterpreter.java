/*
 * Runs BeanShell script text on one shared Interpreter and hands back or delivers its result.
 * Callers bind variables first with setParams or setParam, then call an interpret overload;
 * bindings stay in the interpreter across calls. Each evaluation installs a fresh custom class
 * loader that decides which class a script name resolves to. An EvalError is printed and becomes a
 * null result, which each overload then handles its own way.
 */
package de.branolix.qtafi4.qml;

import bsh.EvalError;
import bsh.Interpreter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CodeInterpreter
{
    /**
     * Variables bound through setParams and setParam live in this interpreter's namespace, so
     * every later interpret call on the same object sees them.
     */
    Interpreter interpreter = new Interpreter();

    /**
     * Binds each entry under its key; a null map binds nothing, and an EvalError ends the loop,
     * leaving the remaining entries unbound.
     */
    public void setParams(Map<String, Object> params)
    {
        if (params != null)
        {
            try
            {
                Iterator<String> i = params.keySet().iterator();
                while (i.hasNext())
                {
                    String k = i.next();
                    interpreter.set(k, params.get(k));
                }
            } catch (EvalError e)
            {
                e.printStackTrace();
            }
        }
    }

    public void setParam(String name, Object param)
    {
        try
        {
            interpreter.set(name, param);
        } catch (EvalError e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the script's value, or null when BeanShell raises an EvalError; the class loader
     * below is rebuilt and installed before every eval.
     */
    public Object interpret(String code)
    {
        try
        {
            
            ClassLoader bshcl = new ClassLoader(){
                protected Class findClass(String name) throws ClassNotFoundException
                {
                    System.out.println(name);
                    throw new ClassNotFoundException(name);
                }
                
                protected  synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException
                {
                    System.out.println(name);
                    throw new ClassNotFoundException(name);
                }
                
                // Listed JDK and DOM names map to the classes already loaded here, names under the
                // two Apache prefixes go through the superclass's parent-first lookup, and any
                // other name yields java.lang.Object instead of an error.
                public Class loadClass(String name) throws ClassNotFoundException
                {
                    if (name.equals("java.lang.String"))
                        return String.class;
                    if (name.equals("java.lang.StringBuffer"))
                        return StringBuffer.class;
                    if (name.equals("java.lang.Integer"))
                        return Integer.class;
                    if (name.equals("java.lang.Short"))
                        return Short.class;
                    if (name.equals("java.lang.Float"))
                        return Float.class;
                    if (name.equals("java.lang.Double"))
                        return Double.class;
                    if (name.equals("java.lang.Long"))
                        return Long.class;
                    if (name.equals("java.lang.Math"))
                        return Math.class;
                    if (name.equals("de.qtafi2.jsp.User"))
                        return Long.class;
                    if (name.equals("java.util.Vector"))
                        return Vector.class;
                    if (name.equals("java.util.HashMap"))
                        return HashMap.class;
                    if (name.equals("org.w3c.dom.Node"))
                        return Node.class;
                    if (name.equals("org.w3c.dom.Element"))
                        return Element.class;
                    if (name.equals("org.w3c.dom.Document"))
                        return Document.class;
                    if (name.equals("org.w3c.dom.NodeList"))
                        return NodeList.class;
                    // super.loadClass bypasses the refusing override above and asks the parent
                    // loader; a class the parent lacks still ends in findClass, which prints the
                    // name and throws.
                    if (name.startsWith("org.apache"))
                        return super.loadClass(name, false);
                    if (name.startsWith("com.sun.org.apache.xerces"))
                        return super.loadClass(name, false);
                    
                    
                    return java.lang.Object.class;
                }
                
                protected String findLibrary(String libname)
                {
                    return "";
                }
            };
            
            interpreter.setClassLoader(bshcl);
            interpreter.getClassManager().setClassLoader(bshcl);
            
            return interpreter.eval(code);
        } 
        catch (EvalError e)
        {
            e.printStackTrace();
        }


        return null;
    }

    /**
     * A failed evaluation returns null, which StringBuffer.append writes as the text null.
     */
    public void interpret(String code, StringBuffer output)
    {
        Object value = interpret(code);

        output.append(value);
    }

    /**
     * The result is deep-copied into node's owner document with importNode before appending, since
     * a node from another document cannot be appended directly; a null or non-Node result adds
     * nothing.
     */
    public void interpret(String code, Node node)
    {
        Object value = interpret(code);

        if (value instanceof Node)
        {
            Node imp = node.getOwnerDocument().importNode((Node) value, true);

            node.appendChild(imp);
        }
    }

    /**
     * Returns the script result when it is a Boolean, otherwise the supplied default;
     * CodebookFilter passes Boolean.FALSE, so failed or non-boolean scripts count as false.
     */
    public boolean interpret(String code, Boolean output)
    {
        Object value = interpret(code);

        if (value instanceof Boolean)
        {
            return (Boolean) value;
        }

        return output;
    }
    
    /**
     * The script sets i to 45 and returns 45 + 56, so 101 is appended and printed.
     */
    public static void main(String[] a)
    {
        CodeInterpreter interpreter = new CodeInterpreter();
        
        StringBuffer output = new StringBuffer();
        HashMap map = new HashMap();
        
        interpreter.interpret("int i = 45;  return i + 56;", output);
        
        System.out.println(output.toString());
    }
}
