package de.branolix.qtafi4;

/**
 * Creates the configuration for a project name; shown implementations return it already
 * initialised.
 */
public interface ProjectConfigurationFactory {
	/** gets the ProjectConfiguration object for given project
	 */
	public ProjectConfiguration getProjectConfiguration(String project);
}
