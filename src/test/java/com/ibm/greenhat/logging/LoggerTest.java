/*
 * Checks that a facade error reaches java.util.logging as one SEVERE record carrying the formatted
 * message and the same throwable. A capturing handler goes on the JUL logger that has the class's
 * name, and parent handlers are switched off, then both are restored in finally.
 */
package com.ibm.greenhat.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.Test;

public class LoggerTest {

    @Test
    public void errorReachesJulAtSevereWithFormattedMessageAndThrowable() {
        final List<LogRecord> records = new ArrayList<>();
        // Collects every published record. Flush and close have nothing to do.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Uses the same name that LoggerFactory.getLogger derives from the class, so this is the
        // JUL logger the facade writes to.
        java.util.logging.Logger jul = java.util.logging.Logger.getLogger(LoggerTest.class.getName());
        jul.addHandler(handler);
        // Stops the record from also going to the root logger's handlers. The finally block turns
        // this back on.
        jul.setUseParentHandlers(false);
        try {
            Exception e = new Exception("boom");
            LoggerFactory.getLogger(LoggerTest.class).log(Level.ERROR, e, "failed on %s", "x");

            assertEquals(1, records.size());
            LogRecord record = records.get(0);
            assertEquals(java.util.logging.Level.SEVERE, record.getLevel());
            // "failed on %s" with "x" must already be formatted to "failed on x" by the time it is
            // logged.
            assertEquals("failed on x", record.getMessage());
            assertSame(e, record.getThrown());
        } finally {
            jul.removeHandler(handler);
            jul.setUseParentHandlers(true);
        }
    }
}
