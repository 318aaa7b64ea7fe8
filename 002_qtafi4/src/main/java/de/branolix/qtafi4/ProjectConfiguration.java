/*
 * Per-project settings and file access. Implementations fill authentication, runtime state and log
 * mode in init, which the factories call before returning, then serve files from the project
 * folder.
 */
package de.branolix.qtafi4;

import java.io.InputStream;
import java.util.List;

public interface ProjectConfiguration {
	public void init();
	public boolean projectResourceExists(String file);
	public InputStream getProjectResource(String file);
	public InputStream getConfigurationResource(String file);
	public String getProjectName();
	public AuthenticationType getAuthentication();
	public Runtime getRuntime();
	public LogMode getLogMode();
	public List<String> listQuestionnaires();
}
