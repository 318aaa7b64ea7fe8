/*
 * Replaces a SNIPPET element with a span produced by running script through CodeInterpreter. The
 * interpreter gets the user's values as a map, plus the user and the document as parameters. Three
 * sources are tried in order: a file named by href, inline content when type is XML, and inline
 * text longer than ten characters. The first one that applies is used and the method returns.
 */
package de.branolix.qtafi4.postprocessor;

import de.branolix.qtafi4.QMLRequest;
import de.branolix.qtafi4.data.User;
import de.branolix.qtafi4.qml.CodeInterpreter;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.w3c.dom.Element;

public class SNIPPETNode extends PostprocessorNode
{

	public SNIPPETNode() 
	{
		super("SNIPPET");		
	}

	public void process(Element n, QMLRequest request, User data) 
	{
		
		document = n.getOwnerDocument();
		
		// Created first so that every branch can pass its owner document to the interpreter.
		Element replace = document.createElement("span");
		
		if(n.hasAttribute("href"))
		{
			String file = n.getAttribute("href");
						
			StringBuffer output = new StringBuffer();
			
			// href is used directly as a file system path. A relative path resolves against
			// the process working directory. The file is closed on every path.
			try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
				StringBuffer script = new StringBuffer();
				String l = null;
				while((l = reader.readLine())!=null)
				{
					script.append(l+"\n");
				}
				
				CodeInterpreter ci = new CodeInterpreter();	
				ci.setParams(data.toMap());
				ci.setParam("user", data);
				ci.setParam("document", replace.getOwnerDocument());
				ci.interpret(script.toString(),output);
				
			} catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			
			// If the file cannot be opened or read, the exception is printed and output stays
			// empty. n is then still replaced, by an empty span.
			replace.setTextContent(output.toString());						
			
			n.getParentNode().replaceChild(replace, n);			
			
			return;
			
		}
		if(n.hasAttribute("type"))
		{
			if(n.getAttribute("type").equalsIgnoreCase("XML"))
			{
				CodeInterpreter ci = new CodeInterpreter();	
				ci.setParams(data.toMap());
				ci.setParam("user", data);
				ci.setParam("document", replace.getOwnerDocument());
				// This branch passes the span itself as the target instead of a text buffer, and
				// no text content is set on it afterwards.
				ci.interpret(n.getTextContent(),replace);				
				
				n.getParentNode().replaceChild(replace, n);
				return;
			}
		}
		
		// Text of length ten or less, including empty text, matches no branch and leaves n in the
		// document unprocessed.
		if(n.getTextContent().length()>10)
		{
			StringBuffer output = new StringBuffer();
				
			CodeInterpreter ci = new CodeInterpreter();	
			ci.setParams(data.toMap());
			ci.setParam("user", data);
			ci.setParam("document", replace.getOwnerDocument());
			ci.interpret(n.getTextContent(),output);
				
			if(output != null)
			{
				replace.setTextContent(output.toString());
			}
			n.getParentNode().replaceChild(replace, n);
		}
		
	}

			

}
