/*
 * Validates the inputs of an app-update download with static checks. Download URLs must be HTTPS
 * on the fixed host at the default port, with a /releases/cuttlefish-CS-….apk path and no user
 * info, query or fragment. Hashes must be 64 hex digits, and versions and sizes must fall in fixed
 * ranges. fileName and validSharedPath agree: fileName(7) gives update-7.apk, and
 * /updates/update-7.apk matches the shared-path pattern.
 */
package com.pelsalio.support;

import java.net.URI;
import java.util.Locale;

public final class AppUpdatePolicy {
    public static final String ORIGIN = "https://download.vendor.example";
    public static final String MANIFEST = ORIGIN + "/latest.json";
    /**
     * 100 MiB, that is 104,857,600 bytes, the inclusive upper bound used by validSize.
     */
    public static final long MAX_APK_BYTES = 100L * 1024L * 1024L;

    private AppUpdatePolicy() {
    }

    public static boolean validDownloadUrl(String value) {
        try {
            URI uri = new URI(value);
            return "https".equals(uri.getScheme())
                && "download.vendor.example".equals(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && uri.getRawUserInfo() == null
                && uri.getRawQuery() == null
                && uri.getRawFragment() == null
                && uri.getRawPath() != null
                && uri.getRawPath().matches("/releases/cuttlefish-CS-[A-Za-z0-9._-]+\\.apk");
        } catch (Exception error) {
            // Any parse failure, including a null value, yields false instead of an exception.
            return false;
        }
    }

    public static boolean validHash(String value) {
        return value != null && value.matches("[0-9a-fA-F]{64}");
    }

    public static String fileName(int build) {
        if (build <= 0) throw new IllegalArgumentException();
        return "update-" + build + ".apk";
    }

    public static boolean validSharedPath(String value) {
        return value != null && value.matches("/updates/update-[1-9][0-9]{0,9}\\.apk");
    }

    public static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        // Masking with 255 turns negative bytes into 0..255, so -1 becomes "ff" and not a
        // sign-extended value.
        for (byte item : bytes) out.append(String.format(Locale.ROOT, "%02x", item & 255));
        return out.toString();
    }

    public static boolean validVersions(long latest, long current) {
        // latest must be 1..Integer.MAX_VALUE and current 0..latest, so equal values pass.
        return latest > 0 && latest <= Integer.MAX_VALUE
            && current >= 0 && current <= latest;
    }

    public static boolean validSize(long size) {
        return size > 0 && size <= MAX_APK_BYTES;
    }
}
