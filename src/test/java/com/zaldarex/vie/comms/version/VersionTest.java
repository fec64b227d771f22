/*
 * Tests how Version builds its static CURRENT_VERSION and BUILD_ID from the build-info properties
 * file it loads. Apart from the check of the normally loaded class, each test loads a fresh copy
 * of Version in its own class loader, so static initialization runs again against a temporary file
 * or against none. The expected rules are major.minor.point, then .release only when it is
 * non-empty, then the differentiator only when it is not blank. Missing keys take placeholders,
 * and a missing file gives "unknown".
 */
package com.zaldarex.vie.comms.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VersionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void builtVersionComesFromThePom() {
        // The class loaded normally carries the values filled in at build time, not the DEV
        // default.
        assertEquals("5.4.0", Version.CURRENT_VERSION);
        assertNotEquals("DEV", Version.BUILD_ID);
    }

    @Test
    public void releaseAndDifferentiatorRules() throws Exception {
        // With release=4 and differentiator "-beta ", the result is "1.2.3" + ".4" + "-beta ",
        // keeping the trailing space.
        assertEquals("1.2.3.4-beta ", versionWith("major=1\nminor=2\npoint=3\nrelease=4\ndifferentiator=-beta \n"));
        // An empty release and a differentiator of only spaces are both dropped, leaving "1.2.3".
        assertEquals("1.2.3", versionWith("major=1\nminor=2\npoint=3\nrelease=\ndifferentiator=  \n"));
    }

    @Test
    public void missingKeysTakeTheirDefaults() throws Exception {
        // An empty file has no keys, so each value falls back to its default.
        Class<?> version = versionClassWith("");
        assertEquals("@MAJ@.@MIN@.@PNT@", version.getField("CURRENT_VERSION").get(null));
        assertEquals("DEV", version.getField("BUILD_ID").get(null));
    }

    @Test
    public void noBuildInfoGivesUnknown() throws Exception {
        // Null means getResource finds no properties file, and the version becomes "unknown".
        assertEquals("unknown", versionWith(null));
    }

    private String versionWith(String buildInfo) throws Exception {
        return (String) versionClassWith(buildInfo).getField("CURRENT_VERSION").get(null);
    }

    /**
     * Loads a fresh Version whose class loaders (its own and the context one) see the given
     * build-info.properties, or none when it is null.
     */
    private Class<?> versionClassWith(String buildInfo) throws Exception {
        URL resource = null;
        if (buildInfo != null) {
            File file = folder.newFile();
            Files.write(file.toPath(), buildInfo.getBytes(StandardCharsets.ISO_8859_1));
            resource = file.toURI().toURL();
        }
        final URL buildInfoUrl = resource;
        // Points the fresh loader at the compiled classes so it defines its own Version.
        URL classes = Version.class.getProtectionDomain().getCodeSource().getLocation();
        // The parent is null so Version is not delegated to the application loader, whose copy is
        // already initialized.
        ClassLoader loader = new URLClassLoader(new URL[] {classes}, null) {
            @Override
            public URL getResource(String name) {
                // Only the properties file is redirected, and a null URL makes it look absent.
                // Other resources resolve as usual.
                return Version.PROPERTY_FILE_NAME.equals(name) ? buildInfoUrl : super.getResource(name);
            }
        };
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // The context loader is swapped too, since the file may be looked up through it. The
        // finally block restores the previous one.
        thread.setContextClassLoader(loader);
        try {
            // Passing true runs Version's static initialization now, while the context loader is
            // still set.
            return Class.forName(Version.class.getName(), true, loader);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }
}
