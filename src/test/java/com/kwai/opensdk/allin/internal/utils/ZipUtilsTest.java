/*
 * Plain JUnit tests of ZipUtils.zip in a temporary folder that JUnit creates and deletes around
 * each test. The first builds a log folder with two subfolders holding one file each, zips it and
 * reads the archive back to check the entry names and one file's content; the second aims the
 * archive into a folder that does not exist and expects false rather than an exception.
 */
package com.kwai.opensdk.allin.internal.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void zipsFoldersWithEverythingUnderThem() throws Exception {
        File log = folder.newFolder("log");
        new File(log, "sdk").mkdir();
        new File(log, "game").mkdir();
        Files.write(new File(log, "sdk/a.log").toPath(), "sdk line".getBytes());
        Files.write(new File(log, "game/b.log").toPath(), "game line".getBytes());
        // The archive lies beside the log folder, not inside it, so it is not zipped into itself.
        File zip = new File(folder.getRoot(), "log.zip");

        assertTrue(ZipUtils.zip(new File[]{log}, zip));

        List<String> names = new ArrayList<>();
        String content = null;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                names.add(entry.getName());
                // The content is read only while the stream is positioned at the sdk file's entry.
                if (entry.getName().equals("log/sdk/a.log")) {
                    content = new String(readAll(in), "UTF-8");
                }
            }
        }
        // Sorted first because the order in which files are listed from a folder is not fixed.
        Collections.sort(names);
        // Each folder gets its own entry ending in a slash, and every path starts with the top
        // folder's name, log.
        assertEquals("[log/, log/game/, log/game/b.log, log/sdk/, log/sdk/a.log]", names.toString());
        assertEquals("sdk line", content);
    }

    @Test
    public void failsWhenTheArchiveCannotBeWritten() throws Exception {
        File log = folder.newFolder("log");
        // zip must report false when the archive's parent folder does not exist.
        assertFalse(ZipUtils.zip(new File[]{log}, new File(folder.getRoot(), "missing/log.zip")));
    }

    private static byte[] readAll(ZipInputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        int n;
        // ZipInputStream returns -1 at the end of the current entry, not of the archive.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
