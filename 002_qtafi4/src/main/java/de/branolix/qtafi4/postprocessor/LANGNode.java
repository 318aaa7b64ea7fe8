/*
 * Replaces a LANG placeholder with a list of links to the project's questionnaire files in other
 * languages. getLang reads the language from each file name, and getName supplies the base name
 * used in each link.
 */
package de.branolix.qtafi4.postprocessor;

import de.branolix.qtafi4.ProjectConfiguration;
import de.branolix.qtafi4.QMLRequest;
import de.branolix.qtafi4.data.User;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

public class LANGNode extends PostprocessorNode {

	public LANGNode() {
		super("LANG");
	}

	@Override
	public void process(Element n, QMLRequest request, User data) {
		ProjectConfiguration config=request.getProjectConfiguration();
		document =n.getOwnerDocument();
		List<String> ls=config.listQuestionnaires();
		Element replace=document.createElement("ul");
		replace.setAttribute("class","qtafi_lang");
		String currentfile=request.getRequestfile();
		// Appending .qml lets the request file name be parsed the same way as the listed
		// questionnaire files.
		String currentlang=getLang(currentfile+".qml");
		Iterator<String> it=ls.iterator();
		while (it.hasNext()) {
			String l=it.next();
			String lang=getLang(l);
			// Entries with the current language are skipped, and an empty language code is
			// labelled Default.
			if (lang.equals(currentlang)) continue;
			Element li=document.createElement("li");
			Element link=document.createElement("a");
			link.setAttribute("class","qtafi_lang");
			String label=Locale.forLanguageTag(lang).getDisplayLanguage(request.getLocale());
			if (lang.equals("")) {
				label="Default";
			}
			link.setAttribute("href",request.rootpath+"/"+config.getProjectName()+"/"+getName(l)+"."+request.encodeSession()+".qml");
			link.appendChild(document.createTextNode(label));
			li.appendChild(link);
			replace.appendChild(li);
		}		
		n.getParentNode().replaceChild(replace,n);
	}

	private String getLang(String l) {
		// Example: survey_de.qml splits into survey_de and qml, then into survey and de, giving
		// de. survey.qml and my_survey_de.qml do not split into exactly two parts at the
		// underscore, so they give the empty string.
		String[] name_ext=l.split("\\.");
		String lang="";
		if (name_ext.length==2) {
			String name=name_ext[0];
			String[] name_lang=name.split("_");
			if (name_lang.length==2) {
				lang=name_lang[1];
			}
		}
		return lang;
	}
	
	private String getName(String l) {
		String[] name_ext=l.split("\\.");
		String name="";
		if (name_ext.length==2) {
			name=name_ext[0];
		}
		return name;
	}
	
	
}
