/*
 * Wraps one input source so it can be read repeatedly from the start. Each openStream first closes
 * the previous stream and zip file, then opens a fresh one. The source is picked by priority:
 * content URI, zip entry, file path, in-memory byte array, then raw resource. Exceptions while
 * opening are swallowed.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.content.Context;
import android.net.Uri;

import com.kwai.opensdk.allin.internal.log.Flog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class InputStreamLoader {
    private InputStream inputStream;
    private Context context;
    private ByteArrayInputStream byteArrayStream;
    private ZipFile zipFile;
    private String zipPath;
    private String path;
    /**
     * -1 means no raw resource is set.
     */
    private int resourceId = -1;
    private Uri uri;

    public InputStreamLoader(String path) {
        this.path = path;
    }

    public InputStream openStream(){
        close();
        try{
            if(uri != null){
                inputStream = context.getContentResolver().openInputStream(uri);
            }else if(zipPath != null){
                zipFile = new ZipFile(zipPath);
                ZipEntry entry = zipFile.getEntry(path);
                inputStream = zipFile.getInputStream(entry);
            }else if(path != null) {
                inputStream = new FileInputStream(path);
            }else if(byteArrayStream != null){
                // reset rewinds to the start or mark, so the same bytes are replayed on each open.
                byteArrayStream.reset();
                inputStream = byteArrayStream;
            }else if(resourceId != -1){
                inputStream = context.getApplicationContext().getResources().openRawResource(resourceId);
            }
        }catch (Exception ignored){
        }
        if(inputStream != null) {
            if(!(inputStream instanceof ByteArrayInputStream)) {
                // A 16 KB buffer is added for file, zip and resource streams; a byte-array stream
                // is already in memory and needs none.
                inputStream = new BufferedInputStream(inputStream, 16384);
            }
        }
        return inputStream;
    }

    public void close() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
                Flog.error("InputStreamLoader",e.getMessage());
            }
        }

        try {
            // The archive is closed together with its entry stream, so it is not held open between
            // reads.
            if (zipFile != null){
                zipFile.close();
            }
        } catch (IOException ignored) {
        }
    }
}
