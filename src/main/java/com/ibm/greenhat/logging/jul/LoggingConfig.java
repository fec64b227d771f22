package com.ibm.greenhat.logging.jul;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.logging.LogManager;

public class LoggingConfig {
	
	private static final String LOGGING_BASE_DIR_PROPERTY = "logging.base.dir";
	
	private static final String ECLIPSE_HOME_LOCATION_PROPERTY = "eclipse.home.location";
	
	private static final String JUL_CONFIG_FILE_PROPERTY = "java.util.logging.config.file";
	
	private static final String FILE_HANDLER_PATTERN_PROPERTY = "java.util.logging.FileHandler.pattern";
	
	private static final String BASE_DIR_PATTERN_COMPONENT = "%b";
	
	/**
	 * Reads the logging configuration file and interpolates log file names to be based on 
	 * a specified base directory.
	 * 
	 * The base directory can be set using the logging.base.dir system property.  If this property
	 * is not set, the eclipse.home.location system property will be checked, and the path portion of
	 * this will be used.  If neither of these properties are set, then the current directory
	 * will be used.
	 * 
	 * The logging configuration file can also be set with a system property - java.util.logging.config.file.
	 * If this property is not set, no configuration is loaded.  If this property is set, then 
	 * the configuration file is read, resolving a relative path against the base directory.  If the
	 * file handler pattern (java.util.logging.FileHandler.pattern) begins with the token %b, that token
	 * is replaced with the base directory.
	 */
	public LoggingConfig() {
		// Every exception is printed and swallowed, so construction never fails. The JUL
		// configuration is left as it was when loading fails.
		try {
			File baseDir = null;
			
			// determine the base directory
			
			String loggingBaseDir = System.getProperty(LOGGING_BASE_DIR_PROPERTY);
			if (loggingBaseDir != null) {
				baseDir = new File(loggingBaseDir);
			}
			
			if (baseDir == null) {
				String eclipseHome = System.getProperty(ECLIPSE_HOME_LOCATION_PROPERTY);
				if (eclipseHome != null) {
					// The property holds a URL, so "file:/opt/app/" gives the directory
					// "/opt/app/". A malformed value falls through to the current directory.
					try {
						baseDir = new File(new URL(eclipseHome).getPath());
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}
			}
			
			if (baseDir == null) {
				baseDir = new File(".");  // user.dir.
			}
		
			String propsLocation = System.getProperty(JUL_CONFIG_FILE_PROPERTY);
			if (propsLocation == null) {
				// no config needed
				return; 
			}
			
			File loggingProps = new File(propsLocation);
			if (!loggingProps.isAbsolute()) {
				// A relative config path is resolved against the base directory, not the working
				// directory.
				loggingProps = new File(baseDir, propsLocation);
			}
			
			Properties props = new Properties();
			try (FileInputStream in = new FileInputStream(loggingProps)) {
				props.load(in);
			}
			
			String pattern = (String) props.get(FILE_HANDLER_PATTERN_PROPERTY);
			if (pattern != null) {
				// Only patterns that start with %b are rewritten, but replace() then substitutes
				// every %b. For example, "%b/logs/app%u.log" with base /opt/app becomes
				// "/opt/app/logs/app%u.log".
				if (pattern.startsWith(BASE_DIR_PATTERN_COMPONENT)) {
					pattern = pattern.replace(BASE_DIR_PATTERN_COMPONENT, baseDir.getCanonicalPath());
					props.setProperty(FILE_HANDLER_PATTERN_PROPERTY, pattern);				
				}
			}
			
			// The adjusted properties are written to memory, because readConfiguration accepts
			// only a stream.
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			props.store(bout, "");
			
			// load the adjusted properties into the log manager
			LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(bout.toByteArray()));
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

}
