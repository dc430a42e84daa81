package com.selvirio.common.properties;

import java.io.File;

/**
 * Posted when a properties file changes on disk.
 */
public class PropertiesChangeEvent {

	private final File propertiesFile;

	/**
	 * The file is built from the path string given to PropertiesUtil.
	 */
	public PropertiesChangeEvent(File propertiesFile) {
		this.propertiesFile = propertiesFile;
	}

	public File getPropertiesFile() {
		return propertiesFile;
	}
}
