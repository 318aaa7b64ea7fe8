/*
 * Maps survey projects onto directories under a root folder, which is read from the web
 * application's projects.properties, and reads, writes, lists, deletes and zips the files inside
 * them. The root and archive paths are read lazily and cached in static fields, and most project
 * methods create the project directory before building a path under it. Zipping walks the project
 * folder recursively and stores each file under its path relative to that folder, leaving out the
 * archive file itself.
 */
package de.evsania.qtafi.surveymanager.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.rap.rwt.RWT;

public class Resources {
	
	/**
	 * Cached after the first successful read. It stays null, and is read again on the next call,
	 * if loading the properties fails.
	 */
	private static String projectspath = null;
	private static String archivpath = null;
	
	/**
	 * Reads the rootpath key. A missing key or an unreadable file is caught and printed, so the
	 * method then returns null.
	 */
	private static String Rootpath() {
		if (Resources.projectspath == null) {
			Properties pp = new Properties();
			try {
				pp.load(new FileInputStream(ResolveFile("/WEB-INF/projects.properties")));
				Resources.projectspath = pp.getProperty("rootpath");
				if (Resources.projectspath == null) {
					throw new IllegalArgumentException("Projectspath may not be null!");
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return Resources.projectspath;
	}
	
	/**
	 * Same lazy lookup as Rootpath, but for the archiv key.
	 */
	public static String Archivpath() {
		if (Resources.archivpath == null) {
			Properties pp = new Properties();
			try {
				pp.load(new FileInputStream(ResolveFile("/WEB-INF/projects.properties")));
				Resources.archivpath = pp.getProperty("archiv");
				if (Resources.archivpath == null) {
					throw new IllegalArgumentException("Archivpath may not be null!");
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return Resources.archivpath;
	}
	
	/**
	 * Creates the directory and any missing parents when it is not already a directory.
	 */
	private static void EnsureProjectDirectory(String project) {
		File ff = new File(Resources.Rootpath()+"/"+project+"/");
		if (ff.isDirectory()) {
			return;
		}
		ff.mkdirs();
	}
	
	public static String HttpPath() {
		int port = RWT.getRequest().getServerPort();
		if (port == 443) {
			return "https://"+RWT.getRequest().getServerName();
		}
		if (port == 80) {
			return "http://"+RWT.getRequest().getServerName();
		}
		return "http://"+RWT.getRequest().getServerName()+":"+RWT.getRequest().getServerPort();
	}
	
	/**
	 * Needs ContextListener.servletContext to be set before the first call. The name is a path
	 * relative to the web application root.
	 */
	public static File ResolveFile(String name) {
		return new File(ContextListener.servletContext.getRealPath(name));
	}
	
	public static File ProjectResource(String project, String resource) {
		EnsureProjectDirectory(project);
		return new File(Resources.Rootpath()+"/"+project+"/"+resource);
	}
	
	/**
	 * A missing file is created empty. When content is given, it replaces the whole file and is
	 * written with the platform default charset. I/O errors are printed and the File is still
	 * returned.
	 */
	public static File CreateProjectResource(String project, String resource, String content) {
		EnsureProjectDirectory(project);
		File ff = new File(Resources.Rootpath()+"/"+project+"/"+resource);
		try {
			if (!ff.exists()) ff.createNewFile();
			if (content != null) {
				BufferedWriter fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(ff)));
				fw.write(content);
				fw.flush();
				fw.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ff;
	}
	
	/**
	 * Returns the File whether or not it existed or was deleted.
	 */
	public static File DeleteProjectResource(String project, String resource) {
		EnsureProjectDirectory(project);
		File ff = new File(Resources.Rootpath()+"/"+project+"/"+resource);
		if (ff.exists()) ff.delete();
		return ff;
	}
	
	/**
	 * Returns only the names of plain files directly inside the project directory, not
	 * subdirectories, in the order listFiles gives them.
	 */
	public static List<String> ListResources(String project) {
		EnsureProjectDirectory(project);
		File projectdir = new File(Resources.Rootpath()+"/"+project);
		Vector<String> files = new Vector<String>();
		if (projectdir.isDirectory()) {
			for (File f : projectdir.listFiles()) {
				if (f.isFile()) {
					files.add(f.getName());
				}
			}
			return files;
		} else {
			return files;
		}
	}
	
	public static List<String> ListResources(String project, final String extension) {
		EnsureProjectDirectory(project);
		File projectdir = new File(Resources.Rootpath()+"/"+project);
		Vector<String> files = new Vector<String>();
		if (projectdir.isDirectory()) {
			for (File f : projectdir.listFiles(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String name) {
					// Case-insensitive suffix match, so extension "QML" accepts "survey.qml". No
					// dot is added, and an empty extension accepts every name.
					if (name.toLowerCase().endsWith(extension.toLowerCase())) {
						return true;
					}
					return false;
				}
			})) {
				if (f.isFile()) {
					files.add(f.getName());
				}
			}
			return files;
		} else {
			return files;
		}
	}
	
	/**
	 * Synchronized so that concurrent archive requests run one at a time. Returns the archive's
	 * absolute path if a file exists there afterwards, otherwise null.
	 */
	public static synchronized String ZIPResources(String project, String archiv) {
		File file = new File(archiv);
		zipFolder(new File(Resources.Rootpath()+"/"+project), file);
		if (file.exists()) {
			return file.getAbsolutePath();
		} else {	
			return null;
		}
	}
	
	/**
	 * Deletes the project directory and everything in it; errors are printed, not thrown.
	 */
	public static void Remove(String project) {
		File file = new File(Resources.Rootpath()+"/"+project);
		try {
			FileUtils.deleteDirectory(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Zip it 
	 * 
	 * @param zipFile
	 *            output ZIP file location
	 */
	public static void zipFolder(File folder, File zipFile){
		try {
			// A missing folder means no archive is written.
			if(!folder.exists()){
				return;
			}
			// The target is passed as the file to skip, so an archive written inside the folder
			// does not include itself.
			zipFolder(folder, new FileOutputStream(zipFile), zipFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static void zipFolder(File folder, OutputStream outputStream, File without) throws IOException {
		try (ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream)) {
			// The extra 1 also drops the separator: folder "/data/p1" (8 chars) gives 9, so
			// "/data/p1/sub/a.qml" becomes entry "sub/a.qml". Closing the zip stream also closes
			// the file stream.
			processFolder(folder, zipOutputStream,folder.getPath().length() + 1, without);
		} 
	}

	static void processFolder(File folder, ZipOutputStream zipOutputStream, int prefixLength, File without)
			throws IOException {
		// Recurses with the same prefix so that nested files keep their relative path. Empty
		// directories add no entry.
		for (File file : folder.listFiles()) {
			if (file.isFile()) {
			    if (!file.getAbsolutePath().equals(without.getAbsolutePath())) {
			    	ZipEntry zipEntry = new ZipEntry(file.getPath().substring(prefixLength));
			    	zipOutputStream.putNextEntry(zipEntry);
			    	try (FileInputStream inputStream = new FileInputStream(file)) {
			    		IOUtils.copy(inputStream, zipOutputStream);
			    	}
			    	zipOutputStream.closeEntry();
			    }
			} else if (file.isDirectory()) {
				processFolder(file, zipOutputStream, prefixLength, without);
			}
		}
	}

}
