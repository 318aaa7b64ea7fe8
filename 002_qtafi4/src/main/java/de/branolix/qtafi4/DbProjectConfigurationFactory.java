/*
 * Creates a fresh database-backed configuration on every call and runs its init query each time,
 * so nothing is cached. setDataSource and setRootpath must be called first.
 */
package de.branolix.qtafi4;

import javax.sql.DataSource;

public class DbProjectConfigurationFactory implements ProjectConfigurationFactory{

	DataSource dataSource;
	String rootpath;
	
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
	public void setRootpath(String rootpath) {
		this.rootpath = rootpath;
	}
	/** create a new ProjectConfiguration object for given project
	 * 
	 */
	public ProjectConfiguration getProjectConfiguration(String projectname) {
		DbProjectConfiguration config = new DbProjectConfiguration (projectname,dataSource,rootpath);
		config.init();
		return config;
	}
}
