/*
 * Reads one project's settings from the XML file .config in its folder, and serves that folder's
 * files under a root path. setRootPath must run before init, because init opens .config through
 * projectFile, which builds paths from the root; the factory keeps that order. init takes
 * authentication and log mode from the first matching elements. It derives runtime by comparing
 * optional start and end dates with the current time. The getters only return these fields, and
 * every file access is confined to the project folder.
 */
package de.branolix.qtafi4;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class FolderProjectConfiguration implements ProjectConfiguration {

	private final String name;
	private AuthenticationType authentication = AuthenticationType.PIN;
	private Runtime runtime = Runtime.SETUP;
	private LogMode logmode = LogMode.OFF;
	private String rootpath;
	
	public FolderProjectConfiguration (String n) {
		System.out.println("project name "+n);
		this.name = n;
	}
	
	public String getProjectName() {
		return name;
	}

	public void setRootPath(String root) {
		this.rootpath = root;
	}

	/** read the project configuration .config file for type of auth, runtime and log mode
	 * 
	 */
	public void init() {
		try {
			DocumentBuilderFactory builderfactory = DocumentBuilderFactory.newInstance();
			// no external entities in project configuration files
			builderfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderfactory.setExpandEntityReferences(false);
			DocumentBuilder builder = builderfactory.newDocumentBuilder();
			
			// If .config is missing or not well-formed, parsing fails into the catch below and all
			// three fields keep their defaults.
			Document doc = builder.parse(new InputSource(getProjectResource(".config")));
			// getElementsByTagName searches all descendants, so item(0) is the first
			// authentication element in document order; a missing element leaves the default PIN.
			NodeList authlist = doc.getDocumentElement().getElementsByTagName("authentication");
			if (authlist != null) {
				Node auth = authlist.item(0);
				if (auth != null) {
					switch (auth.getTextContent().toLowerCase()) {
					case "open": authentication = AuthenticationType.OPEN; break;
					case "pin": authentication = AuthenticationType.PIN;break;
					case "no": authentication = AuthenticationType.NO;break;
					case "cookie": authentication = AuthenticationType.COOKIE;break;
					case "url": authentication = AuthenticationType.URL;break;
					case "urlbase64": authentication = AuthenticationType.URLBASE64;break;
					}
				}
			}
			// kk is the hour from 1 to 24. A text longer than 10 characters, the length of
			// dd.MM.yyyy, uses the date-and-time pattern. Otherwise the date-only pattern applies,
			// which yields midnight at the start of that day.
			DateFormat dateandhourreading = new SimpleDateFormat("dd.MM.yyyy kk:mm");
			DateFormat datereading = new SimpleDateFormat("dd.MM.yyyy");
			Date now = new Date();
			// The defaults of one millisecond before and after now make an absent start count as
			// already begun and an absent end as not yet over, so a file with neither is ONLINE.
			Date startDate = new Date(); startDate.setTime(now.getTime()-1);
			NodeList startlist = doc.getDocumentElement().getElementsByTagName("start");
			if (startlist != null) {
				Node startn = startlist.item(0);
				if (startn != null) {
					String startString = startn.getTextContent();
					if (startString.length()>10) {
						// A text that fits neither pattern throws ParseException and skips the
						// rest of init. Runtime and log mode then stay at their defaults, while
						// authentication keeps its parsed value.
						startDate = dateandhourreading.parse(startString);
					} else {
						startDate = datereading.parse(startString);
					}
				}
			}

			Date endDate = new Date(); endDate.setTime(now.getTime()+1);
			NodeList endlist = doc.getDocumentElement().getElementsByTagName("end");
			if (endlist != null) {
				Node endn = endlist.item(0);
				if (endn != null) {	
					String endString = endn.getTextContent();
					if (endString.length()>10) {
						endDate = dateandhourreading.parse(endString);
					} else {
						// A date-only end ends the project at midnight when that day begins, not
						// when it closes.
						endDate = datereading.parse(endString);
					}
				}
			}
			// Start is checked first, so a future start gives SETUP even when end has already
			// passed; a date equal to now is neither after nor before it, which gives ONLINE.
			if (startDate.after(now)) {
				runtime = Runtime.SETUP;
			} else if (endDate.before(now)) {
				runtime = Runtime.TERMINATED;
			} else {
				runtime = Runtime.ONLINE;
			}

			NodeList loglist = doc.getDocumentElement().getElementsByTagName("log");
			if (loglist != null) {
				Node logn = loglist.item(0);
				if (logn != null) {
					// An unknown log text leaves logmode at OFF.
					switch (logn.getTextContent().toLowerCase()) {
					case "off": logmode = LogMode.OFF; break;
					case "verbose": logmode = LogMode.VERBOSE;break;
				
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/** resolve a file of this project, or null if it lies outside the project folder
	 * 
	 */
	private File projectFile(String file) {
		try {
			Path root = Paths.get(rootpath+"/").toAbsolutePath().normalize();
			Path base = Paths.get(rootpath+"/"+name+"/").toAbsolutePath().normalize();
			Path p = Paths.get(rootpath+"/"+name+"/"+file).toAbsolutePath().normalize();
			// startsWith compares whole path components. With root /data and name p1, /data/p10/x
			// is not under /data/p1, and ../p2/x normalizes outside it, so both give null.
			if (!base.startsWith(root) || !p.startsWith(base)) return null;
			return p.toFile();
		} catch (InvalidPathException e) {
			return null;
		}
	}

	@Override
	public boolean projectResourceExists(String file) {
		File f  = projectFile(file);
		// This returns false for rejected paths as well as for missing files.
		return f != null && f.exists();
	}

	/** return the filenames of all the qml's found in given project
	 * 
	 */
	@Override
	public List<String> listQuestionnaires() {
		File dir = projectFile("");
		if (dir == null) return new ArrayList<String>();
		// Names ending in .qml match in any letter case. The list holds bare names in no
		// guaranteed order, and it is empty if the folder is missing, unreadable or rejected.
		File[] listed = dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (name.toLowerCase().endsWith(".qml")) return true; else return false;
			}
			
		});
		List<String> files = new ArrayList<String>();
		// null when the folder is missing or cannot be read
		if (listed == null) return files;
		for (File f : listed) {
			files.add(f.getName());
		}
		return files;
	}
	
	/** return the project resource for given filename
	 * 
	 */
	@Override
	public InputStream getProjectResource(String file) {
		// The caller must close the returned stream; init opens .config through this method.
		InputStream in =null;
		File f = projectFile(file);
		if (f == null) {
			System.err.println("resource "+file+" not found!");
			return null;
		}
		try {
			in = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			System.err.println("resource "+file+" not found!");
			return null;
		}
		return in;
	}

	/** return a configuration resource for given filename
	 * 
	 */
	@Override
	public InputStream getConfigurationResource(String file) {
		InputStream in =null;
		// Resolution is the same as in getProjectResource, so configuration files also sit inside
		// the project folder.
		File f = projectFile(file);
		if (f == null) {
			System.err.println("file "+file+" not found!");
			return null;
		}
		try {
			in = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			System.err.println("file "+file+" not found!");
			return null;
		}
		return in;
	}

	@Override
	public AuthenticationType getAuthentication() {
		return authentication;
	}

	@Override
	public Runtime getRuntime() {
		return runtime;
	}

	@Override
	public LogMode getLogMode() {
		return logmode;
	}
	
	/**
	 * Identifies the configuration by project name alone, without the root path.
	 */
	public String toString () {
		return name;
	}

}
