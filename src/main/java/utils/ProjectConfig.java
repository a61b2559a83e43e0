/*
 * Loads key-value settings from project.properties in the folder that holds this class's code
 * location, and answers lookups from one static Properties object shared by all callers.
 * getProperty finds nothing until loadProps has run; a missing or unreadable file is only printed.
 */
package utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.Properties;

public class ProjectConfig {
	private static Properties prop = new Properties();

	private static final String propFileName = "project.properties";

	public static void loadProps() {
		System.out.println("loadProps ===>");
		String propertiesPath = "";
		// For a jar this is the jar's folder; for a classes directory it is that directory's
		// parent.
		File jarPath = new File(URI.create(ProjectConfig.class.getProtectionDomain()
				.getCodeSource().getLocation().toString()).getPath());
		propertiesPath = jarPath.getParentFile().getAbsolutePath();

		System.out.println("loadProps propertiesPath ===>" + propertiesPath);
		
		try {
			try (FileInputStream in = new FileInputStream(propertiesPath+"/" + propFileName)) {
				prop.load(in);
			}
		} catch (FileNotFoundException e) {
			System.out.println("loadProps FileNotFoundException ===>" + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("loadProps IOException ===>" + e.getMessage());
			e.printStackTrace();
		}

	}

	public static String getProperty(String propName) {
		System.out.println("getProperty ===>");
		System.out.println("getProperty propName ===>" + propName);
		// Returns null for unknown names.
		return prop.getProperty(propName);
	}
}
