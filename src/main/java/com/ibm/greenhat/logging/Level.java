package com.ibm.greenhat.logging;

/**
 * The levels of the logging facade, each mapped to the java.util.logging level it logs at.
 */
public enum Level {
	ERROR(java.util.logging.Level.SEVERE);

	final java.util.logging.Level julLevel;

	Level(java.util.logging.Level julLevel) {
		this.julLevel = julLevel;
	}
}
