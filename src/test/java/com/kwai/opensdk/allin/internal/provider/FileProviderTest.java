/*
 * Checks the SDK's FileProvider under authority "com.kwai.opensdk.fileprovider". A file in the
 * app's external files directory must map to a content URI through which the resolver returns its
 * bytes, display name, size and APK MIME type.
 */
package com.kwai.opensdk.allin.internal.provider;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileProviderTest {

    @Test
    public void servesTheFileBehindItsContentUri() throws Exception {
        // Registers the provider under the same authority later passed to getUriForFile, so the
        // resolver can route the URI to it.
        Robolectric.setupContentProvider(FileProvider.class, "com.kwai.opensdk.fileprovider");
        Application app = RuntimeEnvironment.getApplication();
        // The space in the name checks that the display name comes back exactly as written, with
        // no URI escaping.
        File apk = new File(app.getExternalFilesDir(null), "game 2.apk");
        Files.write(apk.toPath(), "apk bytes".getBytes());

        Uri uri = FileProvider.getUriForFile(app, "com.kwai.opensdk.fileprovider", apk);
        assertEquals("content", uri.getScheme());
        assertEquals("com.kwai.opensdk.fileprovider", uri.getAuthority());

        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            byte[] buffer = new byte[64];
            // A single read is enough, because the nine bytes fit in the 64-byte buffer. read's
            // return value gives the length of the string.
            assertEquals("apk bytes", new String(buffer, 0, in.read(buffer)));
        }
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("game 2.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // 9 is the byte length of "apk bytes".
            assertEquals(9, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("application/vnd.android.package-archive", app.getContentResolver().getType(uri));
    }
}
