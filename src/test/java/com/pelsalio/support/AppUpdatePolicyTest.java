/*
 * Pins AppUpdatePolicy's input rules with plain JUnit: which download URLs, hashes, file names,
 * shared paths, versions and sizes pass, and how bytes become hex.
 */
package com.pelsalio.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppUpdatePolicyTest {
    @Test
    public void downloadUrlMustBeAReleaseApkOnTheVendorHost() {
        assertTrue(AppUpdatePolicy.validDownloadUrl("https://download.vendor.example/releases/cuttlefish-CS-0.0.2.apk"));
        // An explicit :443 passes, as do underscores and hyphens in the file name.
        assertTrue(AppUpdatePolicy.validDownloadUrl("https://download.vendor.example:443/releases/cuttlefish-CS-1_2-rc.apk"));
        // Each URL fails on one point: null, plain http, another host, another port, user info, a
        // query, a fragment, an escaped space, or a dot-dot segment.
        for (String bad : new String[] {null, "http://download.vendor.example/releases/cuttlefish-CS-1.apk",
                "https://download.updates.example/releases/cuttlefish-CS-1.apk",
                "https://download.vendor.example:8443/releases/cuttlefish-CS-1.apk",
                "https://me@download.vendor.example/releases/cuttlefish-CS-1.apk",
                "https://download.vendor.example/releases/cuttlefish-CS-1.apk?x=1",
                "https://download.vendor.example/releases/cuttlefish-CS-1.apk#x",
                "https://download.vendor.example/releases/cuttlefish-CS-1%20beta.apk",
                "https://download.vendor.example/releases/../cuttlefish-CS-1.apk"}) {
            assertFalse(bad, AppUpdatePolicy.validDownloadUrl(bad));
        }
    }

    @Test
    public void hashNamesAndSharedPathsFollowTheirFormats() {
        // 64 hex digits pass in either letter case; 63 digits, or a non-hex letter, fail.
        assertTrue(AppUpdatePolicy.validHash("ABCDEF0123456789abcdef0123456789abcdef0123456789abcdef0123456789"));
        assertFalse(AppUpdatePolicy.validHash("abcdef0123456789abcdef0123456789abcdef0123456789abcdef012345678"));
        assertFalse(AppUpdatePolicy.validHash("g" + "0".repeat(63)));
        assertFalse(AppUpdatePolicy.validHash(null));
        // fileName(27) gives update-27.apk, and a build number of 0 is rejected.
        assertEquals("update-27.apk", AppUpdatePolicy.fileName(27));
        try {
            AppUpdatePolicy.fileName(0);
            throw new AssertionError("build 0 accepted");
        } catch (IllegalArgumentException expected) {
        }
        // The largest int still gives a valid path, while a leading zero, 11 digits or a dot-dot
        // segment do not.
        assertTrue(AppUpdatePolicy.validSharedPath("/" + "updates/" + AppUpdatePolicy.fileName(Integer.MAX_VALUE)));
        assertFalse(AppUpdatePolicy.validSharedPath("/updates/update-027.apk"));
        assertFalse(AppUpdatePolicy.validSharedPath("/updates/update-12345678901.apk"));
        assertFalse(AppUpdatePolicy.validSharedPath("/updates/../update-1.apk"));
        assertFalse(AppUpdatePolicy.validSharedPath(null));
        // Lowercase with two digits per byte: 0 gives 00, -1 gives ff and 16 gives 10.
        assertEquals("00ff10", AppUpdatePolicy.hex(new byte[] {0, -1, 16}));
    }

    @Test
    public void versionsAndSizesStayInRange() {
        // validVersions takes longs. Equal values and (MAX_VALUE, 0) pass; a second value above
        // the first, a first value of 0 or beyond int range, or a negative second value fail.
        assertTrue(AppUpdatePolicy.validVersions(27, 27));
        assertTrue(AppUpdatePolicy.validVersions(Integer.MAX_VALUE, 0));
        assertFalse(AppUpdatePolicy.validVersions(27, 28));
        assertFalse(AppUpdatePolicy.validVersions(0, 0));
        assertFalse(AppUpdatePolicy.validVersions(Integer.MAX_VALUE + 1L, 1));
        assertFalse(AppUpdatePolicy.validVersions(27, -1));
        // MAX_APK_BYTES itself is allowed; one byte more, or zero bytes, is not.
        assertTrue(AppUpdatePolicy.validSize(AppUpdatePolicy.MAX_APK_BYTES));
        assertFalse(AppUpdatePolicy.validSize(AppUpdatePolicy.MAX_APK_BYTES + 1));
        assertFalse(AppUpdatePolicy.validSize(0));
    }
}
