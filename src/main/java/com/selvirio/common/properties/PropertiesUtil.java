/*
 * Caches each properties file it is asked about, keyed by File, while a daemon thread compares
 * every cached file's modification time with the time taken at load once a second. When they
 * differ, the file is read again and a PropertiesChangeEvent is posted on the event bus. Values
 * come only from the cache, so an edit is seen after the next check.
 */
package com.selvirio.common.properties;

import com.google.common.eventbus.EventBus;
import com.selvirio.objectbase.AbstractLoggingObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Reads values from properties files and watches every file it has read: when one changes on
 * disk it is read again and a PropertiesChangeEvent for it is posted on the event bus.
 */
public class PropertiesUtil extends AbstractLoggingObject {

	private static final long CHECK_INTERVAL_MS = 1000L;

	private final EventBus eventBus;
	private final Map<File, LoadedProperties> loaded = new ConcurrentHashMap<>();

	public PropertiesUtil(EventBus eventBus) {
		this.eventBus = eventBus;
		Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "properties-watcher");
			thread.setDaemon(true);
			return thread;
		}).scheduleWithFixedDelay(this::checkForChanges, CHECK_INTERVAL_MS, CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS);
	}

	public String getPropertiesValue(String propertiesFile, String key, String defaultValue) {
		File file = new File(propertiesFile);
		// The first read of a file loads it on the calling thread; if that load fails, the
		// UncheckedIOException reaches the caller and nothing is cached.
		return loaded.computeIfAbsent(file, LoadedProperties::new).properties.getProperty(key, defaultValue);
	}

	private void checkForChanges() {
		for (Map.Entry<File, LoadedProperties> entry : loaded.entrySet()) {
			File file = entry.getKey();
			// Any difference counts, not just a newer time; a deleted file reports 0, its reload
			// fails, and the old entry stays, so the warning repeats at every check.
			if (file.lastModified() != entry.getValue().lastModified) {
				try {
					loaded.put(file, new LoadedProperties(file));
				} catch (UncheckedIOException e) {
					getLog().warn("Failed to read changed properties file {}", file, e);
					continue;
				}
				getLog().info("Properties file {} changed", file);
				eventBus.post(new PropertiesChangeEvent(file));
			}
		}
	}

	private static final class LoadedProperties {
		private final Properties properties = new Properties();
		private final long lastModified;

		private LoadedProperties(File file) {
			// The time is taken before reading, so a write made during the read leaves a different
			// time on disk and the file is read again at the next check.
			lastModified = file.lastModified();
			try (InputStream is = Files.newInputStream(file.toPath())) {
				properties.load(is);
			} catch (IOException e) {
				throw new UncheckedIOException("Failed to read properties file " + file, e);
			}
		}
	}
}
