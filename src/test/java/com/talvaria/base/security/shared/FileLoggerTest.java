/*
 * Checks that the singleton FileLogger writes DsSecurityProvider.log in the given folder and that
 * its level filters what is written. Each line must start with the time and with the class, method
 * and line of the caller as StackTrace records them.
 */
package com.talvaria.base.security.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileLoggerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void levelDecidesWhatIsWrittenAndEachLineCarriesTimeAndCaller() throws Exception
    {
        FileLogger logger = FileLogger.getLogger();
        File log = new File(folder.getRoot(), "DsSecurityProvider.log");

        logger.initialize(FileLogger.INFO, folder.getRoot().getPath());
        logger.logMsg(StackTrace.make(this), "hello");
        logger.entering(StackTrace.make(this), new Object[] { "alice", Integer.valueOf(2) });
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(2, lines.size());
        // The header reads [time]@[class.method:line]: , where the method and line are those of
        // the StackTrace.make call, here this test method.
        String head = "\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\]@\\[" + getClass().getName()
                + "\\.levelDecidesWhatIsWrittenAndEachLineCarriesTimeAndCaller:\\d+\\]: ";
        assertTrue(lines.get(0), lines.get(0).matches(head + "hello"));
        assertTrue(lines.get(1), lines.get(1).matches(head + "ENTRANCE \\{ alice, 2 \\} "));

        // delete removes the file, so the second initialize of the same logger object starts from
        // an empty log.
        logger.delete();
        assertFalse(log.exists());

        logger.initialize(FileLogger.SEVERE, folder.getRoot().getPath());
        logger.logMsg(StackTrace.make(this), "not at severe");
        logger.logErr(StackTrace.make(this), "failed", new IllegalStateException("boom"));
        lines = Files.readAllLines(log.toPath());
        // At SEVERE the plain message is dropped and only the error line remains.
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches(head + "MESSAGE: failed EXCEPTION: \\[java.lang.IllegalStateException\\]: boom"));
    }
}
