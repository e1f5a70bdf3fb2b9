/*
 * Round-trips text through FileUtils on a temporary file: an overwrite, then an append, read back
 * as lines and as a first line. An overwrite with null content must then leave the first line
 * empty.
 */
package com.kwai.kanas.util;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;

public class FileUtilsTest {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesAppendsAndReadsLines() throws Exception {
        File file = new File(tmp.getRoot(), "stat.txt");
        FileUtils.writeFile(file, "电量 57\n\n", UTF8, false);
        FileUtils.writeFile(file, new StringBuilder("end"), UTF8, true);

        // Writing "\n\n" and then "end" gives three lines with an empty one in the middle, so
        // readLines keeps blank lines and drops only the final line break.
        assertEquals(Arrays.asList("电量 57", "", "end"), FileUtils.readLines(file, UTF8));
        assertEquals("电量 57", FileUtils.readFirstLine(file, UTF8));

        FileUtils.writeFile(file, (String) null, UTF8, false);
        assertEquals("", FileUtils.readFirstLine(file, UTF8));
    }
}
