/*
 * Builds a new folder-backed configuration on every call, setting the root path before init
 * because init reads .config through it; nothing is cached.
 */
package de.branolix.qtafi4;

public class FolderProjectConfigurationFactory implements ProjectConfigurationFactory{

	String rootpath;
	
	
	public void setRootpath(String rootpath) {
		this.rootpath = rootpath;
	}
	/** create a new ProjectConfiguration object for given project
	 * 
	 */
	public ProjectConfiguration getProjectConfiguration(String projectname) {
		FolderProjectConfiguration pc = new FolderProjectConfiguration (projectname);
		pc.setRootPath(rootpath);
		pc.init();
		return pc;
	}
}
