package com.ibm.greenhat.logging;

/**
 * Gives the facade's loggers, one per class name.
 */
public final class LoggerFactory {

	private LoggerFactory() {
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
	}
}
