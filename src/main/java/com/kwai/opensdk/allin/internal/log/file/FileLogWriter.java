/*
 * All log calls funnel into the synchronized write. It formats a timestamped line, rolls to a new
 * file when needed, and appends the line with a stream opened and closed for that line alone.
 * Rolling calls trim, and so does the constructor, so files left from earlier runs are pruned
 * before the first line. The instance lock guards current and both SimpleDateFormat instances,
 * which are not thread-safe.
 */
package com.kwai.opensdk.allin.internal.log.file;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Appends lines to "<prefix>_<time>.log" files in the config's folder. A file that reaches the
 * size cap is closed and a new one started; files past the age cap go, then the oldest ones
 * until the count and total size caps hold. Each line is written and closed at once, so the
 * files can be read (and zipped) at any time. When echo is on, lines also go to logcat.
 */
public class FileLogWriter {
    private static final String SUFFIX = ".log";
    private final FileLogConfig config;
    private final boolean echo;
    private final SimpleDateFormat lineTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    /**
     * The file time is fixed-width and runs down to milliseconds. Names built from it therefore
     * sort lexically in creation order, and two files rolled in the same second still differ.
     */
    private final SimpleDateFormat fileTime = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US);
    private File current;

    public FileLogWriter(FileLogConfig config, Context context, boolean echo) {
        this.config = config;
        this.echo = echo;
        synchronized (this) {
            trim();
        }
    }

    public void verbose(String tag, String msg) {
        if (config.debugEnabled) {
            write('V', tag, msg);
        }
    }

    public void debug(String tag, String msg) {
        if (config.debugEnabled) {
            write('D', tag, msg);
        }
    }

    public void info(String tag, String msg) {
        write('I', tag, msg);
    }

    public void warn(String tag, String msg) {
        write('W', tag, msg);
    }

    public void error(String tag, String msg) {
        write('E', tag, msg);
    }

    public void report(String msg) {
        write('I', "Report", msg);
    }

    private synchronized void write(char level, String tag, String msg) {
        if (echo) {
            // E and any other letter map to Log.ERROR. String.valueOf turns a null message into
            // "null" before it reaches logcat.
            Log.println(level == 'V' ? Log.VERBOSE : level == 'D' ? Log.DEBUG : level == 'I' ? Log.INFO
                    : level == 'W' ? Log.WARN : Log.ERROR, tag, String.valueOf(msg));
        }
        long now = System.currentTimeMillis();
        byte[] line = (lineTime.format(new Date(now)) + " " + level + "/" + tag + ": " + msg + "\n").getBytes();
        // A new file is started when none is open, when the open one was deleted from outside, or
        // when this line would push it past maxFileSize. For example, with a 1000-byte cap, a
        // 980-byte file and a 30-byte line: 1010 > 1000, so the line goes to a new file. The size
        // is measured in bytes of the default charset, not chars.
        if (current == null || !current.exists() || current.length() + line.length > config.maxFileSize) {
            if (!config.dir.exists()) {
                config.dir.mkdirs();
            }
            // current is reassigned before trim runs. The file just left behind thus becomes an
            // ordinary deletion candidate, while the new file, not yet on disk, is still counted
            // through count.
            current = new File(config.dir, config.prefix + "_" + fileTime.format(new Date(now)) + SUFFIX);
            trim();
        }
        OutputStream out = null;
        try {
            // The file is opened in append mode. A failure drops only this line and is reported to
            // logcat under the caller's tag.
            out = new FileOutputStream(current, true);
            out.write(line);
        } catch (IOException e) {
            Log.e(tag, "log file write failed: " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Drops files past the age cap, then the oldest until the count (the new current file
     * counted) and total size caps hold.
     */
    private void trim() {
        File[] files = config.dir.listFiles();
        if (files == null) {
            return;
        }
        List<File> logs = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (File file : files) {
            if (file.isFile() && file.getName().startsWith(config.prefix) && file.getName().endsWith(SUFFIX)
                    && !file.equals(current)) {
                if (config.maxAge > 0 && now - file.lastModified() > config.maxAge) {
                    file.delete();
                } else {
                    logs.add(file);
                }
            }
        }
        // File names carry the creation time, so name order is age order.
        File[] sorted = logs.toArray(new File[0]);
        Arrays.sort(sorted, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getName().compareTo(b.getName());
            }
        });
        long total = 0;
        for (File file : sorted) {
            total += file.length();
        }
        // The current file is counted even before it exists, which leaves room for it under
        // maxFileCount. With a cap of 5 and 5 older files, count is 6, so only the oldest file is
        // deleted.
        int count = sorted.length + (current != null ? 1 : 0);
        for (File file : sorted) {
            boolean overCount = config.maxFileCount > 0 && count > config.maxFileCount;
            boolean overSize = config.maxTotalSize > 0 && total > config.maxTotalSize;
            if (!overCount && !overSize) {
                break;
            }
            total -= file.length();
            count--;
            file.delete();
        }
    }
}
