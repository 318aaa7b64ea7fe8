/*
 * Converts survey text between a bracket shorthand and markup. parseLine chains three regex
 * passes: [___] becomes text-entry tags, [__.] becomes numeric-entry tags, and other bracketed
 * words become paper-only spans. parseXML chains two passes that turn managed tags and those spans
 * back into brackets. Each pass copies unmatched text through appendReplacement and appendTail.
 */
package de.evsania.qtafi.surveymanager.util;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InlineInputParser {

	public static String parseLine(String line, String id, String key) {
		String r = null;
		// parseTxt must run before parsePreview, because \w includes the underscore and [___]
		// would otherwise become a span; a bracket of more than ten underscores is skipped here
		// and ends up as a span.
		r = parseTxt(line,id,key);
		r = parseNr(r,id,key);
		r = parsePreview(r,id,key);
		
		return r;
	}
	
	public static String parseXML(String line, String id, String key) {
		String p = null;
		p = parseXMLPP(line);
		p = parseXMLPreview(p);
		
		return p;
	}

	// replaces "[___]" placeholders with managed text entry tags
	static String parseTxt(String txtinput,String id,String key) {
		// Example with id q1 and key a: "[___] and [_]" gives variable q1_a_TE with size 15, then
		// q1_a_2_TE with size 5; c is local, so numeric tags are numbered on their own.
		Pattern text =  Pattern.compile("\\[([_]{1,10})\\]");  
		Matcher textMatcher = text.matcher(txtinput);  
		StringBuffer buf = new StringBuffer();
		int c=1;
		while (textMatcher.find()) { 
			for (int i = 1; i<=textMatcher.groupCount(); i++) {
				@SuppressWarnings("unused")
				String grs = textMatcher.group(i);  
				int st = textMatcher.start(i);   
				int e = textMatcher.end(i);   
				textMatcher.appendReplacement(buf, "<qtafi:TE xmlns:qtafi=\"urn:qtafi\" managed=\"true\" variable=\"" + id +"_"+ key  + ((c ==1)?"":"_"+c)+"_TE\" size=\""+(e-st)*5+"\"/>");
			}
			c++;
		}
		textMatcher.appendTail(buf);
		
		return buf.toString();		
	}
	
	// replaces "[__.]" placeholders with managed numeric entry tags
	static String parseNr(String nrinput,String id,String key) {
		// For [__.__] group 1 backtracks to __, group 2 takes the point and group 3 takes __, so
		// size is 2. Only the part before the point reaches the tag, and [.] has no match because
		// group 1 needs a character.
		Pattern text =  Pattern.compile("\\[([_\\.]+)([\\.]){1,1}([_]*)\\]"); 
		Matcher textMatcher = text.matcher(nrinput);  
		StringBuffer buf = new StringBuffer();
		int c=1;
		while (textMatcher.find()) { 
				
				if (textMatcher.groupCount() == 3) {
					int prefix = (textMatcher.end(1)-textMatcher.start(1));
					int postfix = (textMatcher.end(3)-textMatcher.start(3));

					textMatcher.appendReplacement(buf, "<qtafi:ME xmlns:qtafi=\"urn:qtafi\" managed=\"true\" variable=\"" + id + "_" + key  + ((c ==1)?"":"_"+c)+"_ME\" size=\""+prefix+"\" />");
				}
			c++;
		}
		textMatcher.appendTail(buf);
		
		return buf.toString();
	}
	
	static String parsePreview(String txtinput,String id,String key) {
		// Runs last, so only brackets of word characters and spaces that the earlier passes left,
		// such as [see page 2], become spans.
		Pattern text =  Pattern.compile("\\[([\\w ]{1,})\\]");  
		Matcher textMatcher = text.matcher(txtinput);  
		StringBuffer buf = new StringBuffer();
		int c=1;
		while (textMatcher.find()) { 
			for (int i = 1; i<=textMatcher.groupCount(); i++) {
				String grs = textMatcher.group(i);  
				@SuppressWarnings("unused")
				int st = textMatcher.start(i);   
				@SuppressWarnings("unused")
				int e = textMatcher.end(i);   
				textMatcher.appendReplacement(buf, "<span class=\"onlypaper\">"+grs+"</span>");
			}
			c++;
		}
		textMatcher.appendTail(buf);
		
		return buf.toString();		
	}

	static String parseXMLPreview(String xmlinput) {
		
		// Needs two or more characters inside the span, so a span made from a one-letter bracket
		// such as [a] stays as markup.
		Pattern tagPattern = Pattern.compile("<span([ ]{1,})class=\"onlypaper\">([\\w ]{2,})<\\/span>");		      
		Matcher tagMatcher = tagPattern.matcher(xmlinput);
		
		StringBuffer buf = new StringBuffer();
		
		while (tagMatcher.find()) {
				tagMatcher.appendReplacement(buf, ("["+tagMatcher.group(2)+"]"));
				continue;
			}
		
		tagMatcher.appendTail(buf);
		return buf.toString();
	}
	
	// turns managed qtafi tags back into their inline placeholders
	static String parseXMLPP(String xmlinput) {
		// Group 1 is the tag name and group 3 the attribute text up to />. A managed TE with size
		// 15 gives [___], a managed ME with size 2 gives [__.], and any other tag is written back
		// as matched.
		Pattern tagPattern = Pattern.compile("<qtafi:([\\S]+)(\\s+)([^/>]+)/>");		      
		Matcher tagMatcher = tagPattern.matcher(xmlinput);
		
		Pattern attributesPattern = Pattern.compile("(\\S+)=[\"]?((?:.(?![\"]?\\s+(?:\\S+)=|[>\"]))+.)[\"]?");
	
	
	    StringBuffer buf = new StringBuffer();
	    while(tagMatcher.find()) {
	    	if (tagMatcher.groupCount() == 3) {
	    		String tag = tagMatcher.group(1);
	    		
	    		String attrs = tagMatcher.group(3);
	    		
	    		Matcher attributesMatcher = attributesPattern.matcher(attrs);
	    		boolean isManaged = false;
	    		int len = 0;
	    		
	    		while(attributesMatcher.find()) {
	    			if (attributesMatcher.groupCount() == 2) {
	    				String name = attributesMatcher.group(1);
	    				String val = attributesMatcher.group(2);
	    				if (name.equals("managed")) {
	    					if (val.equalsIgnoreCase("true")) {
	    						isManaged = true;
	    					}
	    					continue;
	    				}
	    				if (name.equals("size")) {
	    					// Quotes are stripped first; a size that is not an integer throws
	    					// NumberFormatException out of parseXML.
	    					len = Integer.parseInt(val.replaceAll("\"", ""));
	    				}
	    			}	
	    		}
	    		
	    		if (isManaged) {
	    			if (tag.equals("TE")) {
	    				char[] underscores = new char[len/5];
	    				Arrays.fill(underscores, '_');
	    				
	    				tagMatcher.appendReplacement(buf, "["+new String(underscores)+"]");
	    				continue;
	    			}
	    			if (tag.equals("ME")) {
	    				char[] underscores = new char[len];
	    				Arrays.fill(underscores, '_');
	    				
	    				tagMatcher.appendReplacement(buf, "["+new String(underscores)+".]");
	    				continue;
	    			}
	    			
	    			
	    		}
	    		tagMatcher.appendReplacement(buf, tagMatcher.group());
	    		continue;
	    	}	
	    }
	    
	    tagMatcher.appendTail(buf);
		
		return buf.toString();
	}

	
	public static void main(String... args) {
		// Input without a span comes back unchanged.
		String out = parseXMLPreview("sdfsfsfsd sd sdf sd ");
		System.out.println(out);
	}

}
