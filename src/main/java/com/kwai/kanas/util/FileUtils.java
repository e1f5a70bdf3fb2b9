/*
 * Reads and writes text files with an explicit charset. The readers open a FileInputStream, wrap
 * it in a reader and close each layer quietly in finally. An IOException raised while reading
 * still propagates, but errors on close are swallowed. writeFile overwrites or appends the encoded
 * string, and with null data it writes no bytes.
 */
package com.kwai.kanas.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public final class FileUtils {

    public static List<String> readLines(File file, Charset charset) throws IOException {
        InputStream inputStream = null;
        Reader reader = null;
        try {
            inputStream = new FileInputStream(file);
            reader = new InputStreamReader(inputStream, charset);
            return readLines(reader);
        } finally {
            IoUtils.closeQuietly(reader);
            IoUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Closes the reader it is given once reading ends, so callers must not reuse it. Lines exclude
     * their terminators, and empty input gives an empty list.
     */
    public static List<String> readLines(Reader input) throws IOException {
        BufferedReader reader;
        if (input instanceof BufferedReader) {
            reader = (BufferedReader) input;
        } else {
            reader = new BufferedReader(input);
        }

        List<String> list = new ArrayList<String>();
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                list.add(StringUtils.emptyIfNull(line));
            }
        } finally {
            IoUtils.closeQuietly(reader);
        }
        return list;
    }

    /**
     * 读取首行数据
     */
    public static String readFirstLine(File file, Charset charset) throws IOException {
        InputStream inputStream = null;
        Reader reader = null;
        BufferedReader bufferedReader = null;
        try {
            inputStream = new FileInputStream(file);
            reader = new InputStreamReader(inputStream, charset);
            bufferedReader = new BufferedReader(reader);
            // An empty file gives "" rather than null, because readLine returns null at end of
            // stream.
            return StringUtils.emptyIfNull(bufferedReader.readLine());
        } finally {
            IoUtils.closeQuietly(bufferedReader);
            IoUtils.closeQuietly(reader);
            IoUtils.closeQuietly(inputStream);
        }
    }

    public static void writeFile(File file, CharSequence data, Charset charset, boolean append) throws IOException {
        // Null data stays null, so the String overload opens the file without writing to it.
        writeFile(file, data == null ? null : data.toString(), charset, append);
    }

    public static void writeFile(File file, String data, Charset charset, boolean append) throws IOException {
        FileOutputStream out = null;
        try {
            // With append false the file is truncated on open, so null data leaves an empty file.
            out = new FileOutputStream(file, append);
            if (data != null) {
                out.write(data.getBytes(charset));
            }
        } finally {
            IoUtils.closeQuietly(out);
        }
    }
}
