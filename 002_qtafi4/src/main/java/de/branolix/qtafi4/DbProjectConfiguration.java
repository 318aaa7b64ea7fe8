/*
 * Loads one project's settings from the `__projects` database row that matches its name, and
 * serves the project's files from a folder named after the project under a root path. The factory
 * builds it with the name, data source and root path, then calls init once. init fills the
 * authentication, runtime and log mode fields, which the getters only return. Those fields keep
 * their defaults (PIN, SETUP, OFF) when no row is found or an SQL error occurs. Every file lookup
 * goes through projectFile, which confines paths to the project folder.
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
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

public class DbProjectConfiguration implements ProjectConfiguration{

	final String name;
	final DataSource dataSource;
	private AuthenticationType authentication = AuthenticationType.PIN;
	private Runtime runtime = Runtime.SETUP;
	private LogMode logmode = LogMode.OFF;
	/**
	 * The folder that holds one subfolder per project; toAbsolutePath resolves a relative value
	 * against the working directory.
	 */
	private String rootpath;
	
	public DbProjectConfiguration (String name, DataSource ds,String rootpath) {
		this.name = name;
		this.dataSource = ds;
		this.rootpath = rootpath;
	}
	
	public void setRootPath(String root) {
		this.rootpath = root;
	}


	public void init() {
		
		Date now = new java.sql.Date(System.currentTimeMillis());
		Connection con=null;
		PreparedStatement pst=null;
		
		try {
			con = dataSource.getConnection();
			pst = con.prepareStatement("SELECT * FROM `__projects` WHERE name=?");
			pst.setString(1, name);
					
			ResultSet rs = pst.executeQuery();
			if (rs.next()) {
				Date start = rs.getDate("start");
				Date end = rs.getDate("end");
				
				int statusi = rs.getInt("status");
				// Only status 1 means online; any other value, including 0, gives SETUP, so this
				// path never reports TERMINATED.
				if (statusi == STATUS_ONLINE) {
					runtime = Runtime.ONLINE;
				} else {
					runtime = Runtime.SETUP;
				}
				

				String auth = rs.getString("authentication");
				// Matching ignores case; a text with no case here, such as request or
				// pin_then_open, leaves authentication at its default.
				switch (auth.toLowerCase()) {
				case "open": authentication = AuthenticationType.OPEN; break;
				case "pin": authentication = AuthenticationType.PIN;break;
				case "no": authentication = AuthenticationType.NO;break;
				case "cookie": authentication = AuthenticationType.COOKIE;break;
				case "url": authentication = AuthenticationType.URL;break;
				case "urlbase64": authentication = AuthenticationType.URLBASE64;break;
				}
				
				String log = rs.getString("log");
				// An unknown log text leaves logmode at OFF.
				switch (log.toLowerCase()) {
				case "off": logmode = LogMode.OFF; break;
				case "verbose": logmode = LogMode.VERBOSE;break;
			
				}
			}
			pst.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			try {
				// Closing in finally releases the connection whether the query succeeded or threw.
				if (con != null) con.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	public String getProjectName() {
		return name;
	}

	/** resolve a file of this project, or null if it lies outside the project folder
	 * 
	 */
	private File projectFile(String file) {
		try {
			// Appending a slash and normalizing removes . and .. segments before the containment
			// check; an empty file argument yields the project folder itself.
			Path root = Paths.get(rootpath+"/").toAbsolutePath().normalize();
			Path base = Paths.get(rootpath+"/"+name+"/").toAbsolutePath().normalize();
			Path p = Paths.get(rootpath+"/"+name+"/"+file).toAbsolutePath().normalize();
			// startsWith compares whole path components. With root /data and name p1, the file
			// ../p2/x.qml normalizes to /data/p2/x.qml, which lies outside /data/p1, so the result
			// is null. A name such as ../x moves base out of /data, which also gives null.
			if (!base.startsWith(root) || !p.startsWith(base)) return null;
			return p.toFile();
		} catch (InvalidPathException e) {
			return null;
		}
	}

	@Override
	public boolean projectResourceExists(String file) {
		File f  = projectFile(file);
		// This returns false both for paths rejected by projectFile and for files that do not
		// exist.
		return f != null && f.exists();
	}
	
	@Override
	public List<String> listQuestionnaires() {
		File dir = projectFile("");
		if (dir == null) return new ArrayList<String>();
		// Names ending in .qml match in any letter case, so B.QML is listed too; only bare names
		// are kept, in no guaranteed order.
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
		// The caller owns the returned stream and must close it; null means the path was rejected
		// or the file could not be opened.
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
		// This resolves exactly like getProjectResource, so configuration files also live inside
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

	public static final int STATUS_OFFLINE = 0;
	public static final int STATUS_ONLINE = 1;

	
}
