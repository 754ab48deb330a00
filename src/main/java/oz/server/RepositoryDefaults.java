/*
 * Holds class-wide default repository settings that the static initializer fills once when the
 * class loads.
 */
package oz.server;

import oz.util.SortProperties;

public class RepositoryDefaults
{
	public static final SortProperties defaults = new SortProperties();

	static
	{
		defaults.setProperty("REPOSITORY_TYPE", "NONE");
		defaults.setProperty("REPOSITORY_FILE_PATH", "%OZ_HOME%/repository_oztmp/");
	}
}
