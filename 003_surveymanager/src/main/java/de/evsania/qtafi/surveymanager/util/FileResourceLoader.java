/*
 * Lets RWT load resources by name from this class's class loader; getResourceAsStream gives null
 * for a name it cannot find.
 */
package de.evsania.qtafi.surveymanager.util;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.rap.rwt.service.ResourceLoader;

public class FileResourceLoader implements ResourceLoader {
		@Override
		public InputStream getResourceAsStream (String resourceName) throws IOException {
			return FileResourceLoader.class.getClassLoader().getResourceAsStream(resourceName);
		}
}
