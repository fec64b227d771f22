/*
 * Tests how LoggingConfig rewrites the FileHandler pattern. Each test writes a logging.properties
 * holding one pattern, sets system properties for a base directory and the config file, constructs
 * LoggingConfig, and reads the pattern back from the LogManager. A leading %b is expected to
 * become the base directory's canonical path, taken from logging.base.dir or else from
 * eclipse.home.location. A %b anywhere else is expected to be left alone. Because the LogManager
 * is process-wide, the @After step clears the properties and reloads the default configuration so
 * one test cannot affect the next.
 */
package com.ibm.greenhat.logging.jul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.FileHandler;
import java.util.logging.LogManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggingConfigTest {

    private static final String PATTERN = "java.util.logging.FileHandler.pattern";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Clears java.util.logging.config.file before readConfiguration, so the default configuration
     * is reloaded and not the test's file.
     */
    @After
    public void reset() throws IOException {
        System.clearProperty("logging.base.dir");
        System.clearProperty("eclipse.home.location");
        System.clearProperty("java.util.logging.config.file");
        LogManager.getLogManager().readConfiguration();
    }

    @Test
    public void logFilesLandUnderLoggingBaseDir() throws Exception {
        File base = folder.getRoot();
        writeConfig(base, "%b/app%u.log");
        System.setProperty("logging.base.dir", base.getPath());
        // This relative name is expected to be found in the base directory, where writeConfig put
        // the file.
        System.setProperty("java.util.logging.config.file", "logging.properties");

        new LoggingConfig();

        // For a base of /tmp/junit1, the expected pattern is "/tmp/junit1/app%u.log". The %u stays
        // for FileHandler to fill.
        assertEquals(base.getCanonicalPath() + "/app%u.log", LogManager.getLogManager().getProperty(PATTERN));
        // FileHandler reads the rewritten pattern and fills %u with 0 when no lock is held,
        // creating app0.log. Closing it releases the file and its lock.
        new FileHandler().close();
        assertTrue(new File(base, "app0.log").exists());
    }

    @Test
    public void eclipseHomeLocationGivesTheBaseWhenLoggingBaseDirIsUnset() throws Exception {
        File base = folder.newFolder("eclipse");
        writeConfig(base, "%b/eclipse.log");
        // The base is given as a file: URI string and is expected to come back as a plain
        // canonical path.
        System.setProperty("eclipse.home.location", base.toURI().toString());
        System.setProperty("java.util.logging.config.file", "logging.properties");

        new LoggingConfig();

        assertEquals(base.getCanonicalPath() + "/eclipse.log", LogManager.getLogManager().getProperty(PATTERN));
    }

    @Test
    public void patternNotStartingWithBaseTokenIsKept() throws Exception {
        // The config is named by absolute path, and its %b is not at the start of the pattern.
        File config = writeConfig(folder.getRoot(), "/tmp/%b/app.log");
        System.setProperty("java.util.logging.config.file", config.getAbsolutePath());

        new LoggingConfig();

        assertEquals("/tmp/%b/app.log", LogManager.getLogManager().getProperty(PATTERN));
    }

    private static File writeConfig(File dir, String pattern) throws IOException {
        File config = new File(dir, "logging.properties");
        // Written as ISO-8859-1, the encoding Properties.load reads.
        Files.write(config.toPath(), (PATTERN + "=" + pattern + "\n").getBytes(StandardCharsets.ISO_8859_1));
        return config;
    }
}
