package de.a.a.a.a;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * Stand-in for the log4j file configurator that AppLogger calls under its obfuscated name (kept as it
 * stands): the members AppLogger calls; a() applies the setup to log4j 1.2.17.
 */
public class b {
	private String fileName = "log4j.log";
	private Level rootLevel = Level.DEBUG;
	private final Map<String, Level> loggerLevels = new LinkedHashMap<String, Level>();
	private boolean resetConfiguration = true;
	private String filePattern = "%d - [%p::%c] - %m%n";
	private long maxFileSize = 512 * 1024;
	private boolean useFileAppender = true;

	/** Log file name. */
	public void b(String fileName) {
		this.fileName = fileName;
	}

	/** Root logger level. */
	public void a(Level level) {
		this.rootLevel = level;
	}

	/** Level of one named logger. */
	public void a(String loggerName, Level level) {
		loggerLevels.put(loggerName, level);
	}

	/** Reset log4j's configuration before applying this one. */
	public void b(boolean reset) {
		this.resetConfiguration = reset;
	}

	/** Layout pattern of the file appender. */
	public void a(String pattern) {
		this.filePattern = pattern;
	}

	/** Largest size of the log file before it rolls over. */
	public void a(long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	/** Write to the log file. */
	public void a(boolean useFileAppender) {
		this.useFileAppender = useFileAppender;
	}

	/** Applies the configuration. */
	public void a() {
		if (resetConfiguration) {
			LogManager.getLoggerRepository().resetConfiguration();
		}
		Logger root = Logger.getRootLogger();
		if (useFileAppender) {
			try {
				Layout layout = new PatternLayout(filePattern);
				RollingFileAppender appender = new RollingFileAppender(layout, fileName);
				appender.setMaximumFileSize(maxFileSize);
				root.addAppender(appender);
			} catch (IOException e) {
				throw new RuntimeException("Exception configuring log system", e);
			}
		}
		root.setLevel(rootLevel);
		for (Map.Entry<String, Level> entry : loggerLevels.entrySet()) {
			Logger.getLogger(entry.getKey()).setLevel(entry.getValue());
		}
	}
}
