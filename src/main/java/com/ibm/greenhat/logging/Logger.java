package com.ibm.greenhat.logging;

/**
 * Formats messages with String.format and hands them to the java.util.logging logger of the same
 * name, so that the JUL configuration governs them.
 */
public class Logger {

	private final java.util.logging.Logger logger;

	Logger(java.util.logging.Logger logger) {
		this.logger = logger;
	}

	public void log(Level level, String format, Object... args) {
		log(level, null, format, args);
	}

	public void log(Level level, Throwable thrown, String format, Object... args) {
		if (logger.isLoggable(level.julLevel)) {
			logger.logp(level.julLevel, logger.getName(), null, String.format(format, args), thrown);
		}
	}
}
