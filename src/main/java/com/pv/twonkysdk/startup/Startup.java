/*
 * Declares the SDK's startup service, with Config as its session data type. Config carries a
 * logging switch, a log level (default 2), a log source (default 1) and a log file name (default
 * null). The public constructors set only the switch. Settings is the way to fill all four values.
 */
package com.pv.twonkysdk.startup;

import com.pv.service.ServiceInterface;

import java.util.Set;

/**
 * The first service of the SDK: it applies the logging settings of its Config and runs the unload
 * tasks once the SDK has stopped.
 */
@ServiceInterface(sessionDataType = Startup.Config.class)
public interface Startup {

	public static class Config {
		private boolean logging;
		/**
		 * These defaults apply to every Config, including the Settings base before its constructor
		 * overwrites them.
		 */
		private int logLevel = 2;
		private int logSource = 1;
		private String logFilename;

		public Config() {
		}

		public Config(boolean logging) {
			this.logging = logging;
		}

		public boolean isLogging() {
			return logging;
		}

		public int getLogLevel() {
			return logLevel;
		}

		public int getLogSource() {
			return logSource;
		}

		public String getLogFilename() {
			return logFilename;
		}
	}

	/**
	 * A Config with the server's log level, sources and file (null for none).
	 */
	public static class Settings extends Config {
		/**
		 * Source comes before level here, the reverse of the getters' order, so callers must pass
		 * them in this order.
		 */
		public Settings(boolean logging, int logSource, int logLevel, String logFilename) {
			super(logging);
			// Config's fields are private, so Settings does not inherit them as members. They are
			// reachable through a Config-typed reference because both classes are nested in the
			// same top-level interface.
			Config config = this;
			config.logSource = logSource;
			config.logLevel = logLevel;
			config.logFilename = logFilename;
		}
	}

	boolean isLoggingEnabled();

	/** Runnables run once each time the SDK has stopped. */
	Set<Runnable> getUnloadTasks();
}
