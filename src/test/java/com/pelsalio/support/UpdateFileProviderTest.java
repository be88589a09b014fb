/*
 * Exercises UpdateFileProvider through the app's ContentResolver under Robolectric. A file written
 * to the cache's updates directory maps to a content URI under the updates authority, reports the
 * APK MIME type and can be read back. A dot-segment path, a zero-padded build number and write
 * mode are each refused with FileNotFoundException.
 */
package com.pelsalio.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateFileProviderTest {
    @Test
    public void servesOnlyValidUpdatePathsReadOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File directory = new File(context.getCacheDir(), "updates");
        directory.mkdirs();
        File apk = new File(directory, "update-27.apk");
        // Three bytes are enough to check the length read back through the descriptor.
        try (FileOutputStream out = new FileOutputStream(apk)) { out.write(new byte[] {1, 2, 3}); }
        Uri uri = UpdateFileProvider.uriFor(context, apk);
        assertEquals("content://com.pelsalio.support.updates/updates/update-27.apk", uri.toString());
        ContentResolver resolver = context.getContentResolver();
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "r");
             FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            assertEquals(3, in.readAllBytes().length);
        }
        // Neither path fits the accepted pattern: one escapes with .. and the other writes 27 as
        // 027.
        for (String path : new String[] {"/updates/../x.apk", "/updates/update-027.apk"}) {
            refused(resolver, Uri.parse("content://com.pelsalio.support.updates" + path), "r");
        }
        refused(resolver, uri, "w");
    }

    /**
     * Opening must throw FileNotFoundException. If the open succeeds, the descriptor is closed and
     * the test fails, naming the URI and mode.
     */
    private static void refused(ContentResolver resolver, Uri uri, String mode) throws Exception {
        try {
            resolver.openFileDescriptor(uri, mode).close();
            fail(uri + " " + mode);
        } catch (FileNotFoundException expected) {
        }
    }
}
