/*
 * Exercises FileLogWriter directly on a temporary folder, with no device, using a one-minute
 * maximum age, 200-byte files, two files and 1024 bytes in total. The first test writes forty
 * lines to force rolling. The second checks that files past the age limit are removed when the
 * writer is built, and that debug and verbose lines appear only once debug is enabled on the
 * shared config.
 */
package com.kwai.opensdk.allin.internal.log.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class FileLogWriterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FileLogConfig config(File dir) {
        FileLogConfig config = new FileLogConfig(dir, "pkg");
        config.setMaxAge(60 * 1000L);
        config.setMaxFileSize(200);
        config.setMaxFileCount(2);
        config.setMaxTotalSize(1024);
        return config;
    }

    private static String read(File dir) throws Exception {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        StringBuilder text = new StringBuilder();
        for (File file : files) {
            text.append(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        }
        return text.toString();
    }

    @Test
    public void rollsAtTheSizeCapAndKeepsTheNewestFiles() throws Exception {
        File dir = folder.newFolder();
        FileLogWriter writer = new FileLogWriter(config(dir), null, false);
        // Forty lines are many times the 200-byte cap, so the writer rolls over repeatedly; the
        // sleep spaces the lines out in time.
        for (int i = 0; i < 40; i++) {
            writer.info("All_", "line " + i);
            Thread.sleep(2);
        }
        File[] files = dir.listFiles();
        // Only two files remain, none over 200 bytes, so the first line is gone while the last is
        // kept.
        assertEquals(2, files.length);
        for (File file : files) {
            assertTrue(file.length() <= 200);
        }
        String text = read(dir);
        assertTrue(text.contains("I/All_: line 39\n"));
        assertFalse(text.contains("line 0\n"));
    }

    @Test
    public void dropsOldFilesAndDebugLinesUnlessDebugIsOn() throws Exception {
        File dir = folder.newFolder();
        File old = new File(dir, "pkg_20000101_000000_000.log");
        Files.write(old.toPath(), "old\n".getBytes());
        // Two minutes old against the one-minute limit, so constructing the writer deletes it.
        old.setLastModified(System.currentTimeMillis() - 120 * 1000L);

        FileLogConfig config = config(dir);
        FileLogWriter writer = new FileLogWriter(config, null, false);
        assertFalse(old.exists());
        writer.debug("All_", "hidden");
        writer.verbose("All_", "hidden");
        writer.report("Report :{}");
        // The debug and verbose lines left nothing, so the report line under the Report tag is all
        // the files hold; substring(24) drops the 24 characters ahead of its level and tag.
        assertEquals("I/Report: Report :{}", read(dir).trim().substring(24));

        // The writer reads the debug switch from the config it was given, so turning it on now
        // takes effect for the next line.
        config.setDebugEnabled(true);
        writer.debug("All_", "shown");
        assertTrue(read(dir).contains("D/All_: shown"));
    }
}
