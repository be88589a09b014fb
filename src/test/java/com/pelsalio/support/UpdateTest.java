/*
 * Drives the update flow from the check through download and verification to the install hand-off,
 * with the stub publishing a manifest and the APK bytes. Robolectric's package manager is primed
 * so the downloaded file's archive info either shares a signature with the installed package or
 * does not. That lets the tests tell a good update from a hash mismatch and from a foreign key.
 * Only a verified download reaches the install intent, which is served through UpdateFileProvider.
 */
package com.pelsalio.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

/** Checking, downloading, verifying and installing an update. */
public class UpdateTest extends AppTest {
    /**
     * Bytes published as the package; the hash test flips one bit of a copy of them.
     */
    private static final byte[] APK = "release 0.0.2, build 27".getBytes(StandardCharsets.UTF_8);
    /**
     * Failure text the check is expected to show when it cannot use the manifest; here it is
     * reached with a malformed version name.
     */
    private static final String NETWORK = "请检查网络连接后重试，现有接待功能可以继续使用。";

    /**
     * Builds a SigningInfo whose single signature is the given hex text, set through its
     * Robolectric shadow.
     */
    private static SigningInfo signedBy(String signature) {
        SigningInfo signing = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(new Signature[] {new Signature(signature)});
        return signing;
    }

    /** The archive the download will verify: run 2 of the manager, after the check. */
    private void archive(String versionName, String signature) {
        // Registers archive info for the pending download path, so reading that file's archive
        // gives this version and signature. It also gives the installed app a fixed signature, so
        // the check passes only when the signature argument matches it.
        PackageManager packages = activity.getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = activity.getPackageName();
        info.versionName = versionName;
        // Build 27 matches the build published to the stub and the number in the file names.
        info.setLongVersionCode(27);
        info.signingInfo = signedBy(signature);
        File pending = new File(new File(activity.getCacheDir(), "updates"), "pending-27-2.apk");
        shadowOf(packages).setPackageArchiveInfo(pending.getAbsolutePath(), info);
        shadowOf(packages).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signedBy("0a0b0c");
    }

    @Test
    public void checkTellsNotPublishedUpToDateAndBadManifest() {
        signIn("alice");
        click("检查更新");
        assertNotNull(waitFor("正式版本暂未发布，请稍后重试。"));
        // Publishing build 26 makes the retry report the app as up to date. Build 27 with a
        // suffixed version name then fails with the network text.
        stub.publish(APK, 26, "0.0.1");
        click("重试");
        assertNotNull(waitFor("已是最新版本"));
        click("知道了");
        stub.publish(APK, 27, "0.0.2 beta");
        click("检查更新");
        assertNotNull(waitFor(NETWORK));
    }

    @Test
    public void verifiedUpdateAsksForInstallPermissionThenHandsOverThroughTheProvider() {
        signIn("alice");
        stub.publish(APK, 27, "0.0.2");
        archive("0.0.2", "0a0b0c");
        // Install permission is off at first, so the download leads to the settings prompt for
        // this package.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        click("检查更新");
        assertNotNull(waitFor("版本 0.0.2 · 构建 27"));
        click("下载更新");
        click("打开设置");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.pelsalio.support", settings.getDataString());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming stands for returning to the app after the permission changes, which
        // is when installing may continue.
        controller.pause().resume();
        click("继续安装");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.pelsalio.support.updates/updates/update-27.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent must grant read access to the content URI, and the verified file must
        // keep the full published length.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        File output = new File(new File(activity.getCacheDir(), "updates"), "update-27.apk");
        assertEquals(APK.length, output.length());
    }

    @Test
    public void bytesThatDoNotMatchTheHashAreRefused() {
        signIn("alice");
        stub.publish(APK, 27, "0.0.2");
        archive("0.0.2", "0a0b0c");
        click("检查更新");
        waitFor("发现新版本");
        byte[] other = Arrays.copyOf(APK, APK.length);
        // One flipped bit makes the bytes differ from the hash in the manifest already fetched, so
        // the download is refused and no activity is started.
        other[0] ^= 1;
        stub.publish(other, 27, "0.0.2");
        click("下载更新");
        assertNotNull(waitFor("安装包下载或校验失败，请检查网络后重新下载。"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void packageSignedByAnotherKeyIsRefused() {
        signIn("alice");
        stub.publish(APK, 27, "0.0.2");
        // This signature differs from the installed one, and the refused file must not be left
        // under the final name.
        archive("0.0.2", "0d0e0f");
        click("检查更新");
        click("下载更新");
        assertNotNull(waitFor("安装包下载或校验失败，请检查网络后重新下载。"));
        assertFalse(new File(new File(activity.getCacheDir(), "updates"), "update-27.apk").exists());
    }
}
