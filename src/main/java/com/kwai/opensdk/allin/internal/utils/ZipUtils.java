/*
 * zip opens one output stream and hands each source to the recursive add. For a folder, add writes
 * an entry ending in "/" and descends into its children, joining paths with "/"; for a file, it
 * copies the bytes through an 8 KB buffer. Any IOException aborts the whole archive and yields
 * false, and the stream is closed in every case.
 */
package com.kwai.opensdk.allin.internal.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * Zips each file, or each folder with everything under it, into zipFile. Entry names start
     * with the source's own name, e.g. "log/sdk/x.log". Returns false on any failure.
     */
    public static boolean zip(File[] srcFiles, File zipFile) {
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(zipFile));
            for (File src : srcFiles) {
                add(out, src, src.getName());
            }
            out.finish();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            IOUtil.closeQuietly(out);
        }
    }

    private static void add(ZipOutputStream out, File file, String name) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // The folder entry is written even when listFiles gives null, so an empty or
            // unreadable folder still appears in the archive as an empty folder.
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            if (children != null) {
                for (File child : children) {
                    add(out, child, name + "/" + child.getName());
                }
            }
            return;
        }
        out.putNextEntry(new ZipEntry(name));
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        } finally {
            IOUtil.closeQuietly(in);
        }
        // The entry is closed only after the copy succeeds. A read failure propagates past this
        // line and up to zip.
        out.closeEntry();
    }
}
