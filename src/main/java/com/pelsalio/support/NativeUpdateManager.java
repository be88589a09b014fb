/*
 * Checks a remote JSON manifest for a newer build of the running app, downloads the APK it names
 * into the app's cache directory, verifies it and hands it to the system installer. check()
 * fetches and validates the manifest on one background thread, showRelease() offers the result,
 * download() streams and hashes the archive, verifyPackage() compares it with the installed app,
 * and showReady() and install() handle the install-permission round trip. Every background step is
 * tagged with the generation counter, and results come back through ui(), which drops stale ones
 * and holds the latest one while the activity is paused. The host activity must forward onPause,
 * onResume and close.
 */
package com.pelsalio.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The plain fields are read and written in dialog callbacks and in runnables posted to the
 * main-looper handler; only connection, generation and closed are volatile because the worker
 * thread also reads them and writes connection.
 */
public final class NativeUpdateManager {
    private static final String MANIFEST_URL = "https://download.updates.example/latest.json";
    /**
     * The limit is checked against Content-Length and again while reading, because Content-Length
     * is -1 when the server does not send it.
     */
    private static final int MAX_MANIFEST_BYTES = 64 * 1024;
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 20_000;
    /**
     * Built only after readRelease has checked every manifest field; notes is an empty string when
     * releaseNotes is an empty array.
     */
    private static final class Release {
        final int versionCode;
        final String versionName;
        final String displayVersion;
        final String url;
        final String hash;
        /**
         * Byte length from sizeBytes; download() uses it for the progress percentage, the
         * Content-Length check and the final length check, and showReady() compares the saved
         * file's length against it.
         */
        final long size;
        final String notes;
        Release(int versionCode, String versionName, String displayVersion, String url, String hash,
                 long size, String notes) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.displayVersion = displayVersion;
            this.url = url;
            this.hash = hash;
            this.size = size;
            this.notes = notes;
        }
    }
    /**
     * Thrown for status 404 or 503 so check() can show the not-yet-published message instead of
     * the network message.
     */
    private static final class NotPublished extends Exception {}
    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs check and download tasks one at a time in submit order, so a new task
     * can wait until a cancelled one notices its interrupt; the daemon flag keeps it from holding
     * the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "app-update");
        thread.setDaemon(true);
        return thread;
    });
    private AlertDialog dialog;
    private Future<?> task;
    /**
     * Kept so cancel() and close() on the main thread can disconnect a read that is blocked on the
     * worker; each reader clears it only if it still points at its own connection, so a newer
     * request's connection is not wiped.
     */
    private volatile HttpURLConnection connection;
    // Bumped on every new operation, cancel and close so stale background work is ignored.
    private volatile int generation;
    /**
     * Set only on the main thread when a check succeeds; download() copies it into a local so the
     * worker keeps a fixed snapshot.
     */
    private Release release;
    private File verifiedFile;
    /**
     * Blocks a second check or download while one runs; cleared by cancel() or by the runnable
     * that delivers the result.
     */
    private boolean busy;
    private boolean resumed;
    /**
     * Set just before the install-sources settings screen opens so the next onResume can show the
     * ready dialog again.
     */
    private boolean awaitingPermission;
    private volatile boolean closed;
    /**
     * Holds at most one action posted while paused; a later post replaces an earlier one, so only
     * the newest progress update or the final result survives.
     */
    private Runnable deferred;

    public NativeUpdateManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * False after close() or once the activity is finishing or destroyed; every dialog display
     * goes through this check.
     */
    private boolean alive() {
        return !closed && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Worker-side check: task.cancel(true) interrupts the thread, and cancel() or a new operation
     * changes generation, so either makes this false.
     */
    private boolean active(int expected) {
        return !closed && expected == generation && !Thread.currentThread().isInterrupted();
    }

    /**
     * Throwing InterruptedIOException lets abandoned work unwind through the same catch path as
     * I/O failures; the error runnable that path posts is then discarded by ui() because the
     * generation has moved on.
     */
    private void requireActive(int expected) throws InterruptedIOException {
        if (!active(expected)) throw new InterruptedIOException();
    }

    /**
     * The generation is checked again when the runnable runs because a cancel can land between
     * post and run: a download posts 40% at generation 5, the user cancels so generation becomes
     * 6, and the runnable returns without touching the views.
     */
    private void ui(int expected, Runnable action) {
        handler.post(() -> {
            if (!alive() || expected != generation) return;
            // While paused the action is stored, not run, so no dialog changes under a stopped
            // activity; onResume runs it.
            if (resumed) action.run();
            else deferred = action;
        });
    }

    /**
     * resumed starts false, so until the first onResume every posted action is held back.
     */
    public void onPause() {
        resumed = false;
    }

    public void onResume() {
        if (!alive()) return;
        resumed = true;
        Runnable pending = deferred;
        deferred = null;
        if (pending != null) pending.run();
        // After returning from the settings screen, showReady checks canRequestPackageInstalls
        // again and shows either the install prompt or the permission prompt.
        if (awaitingPermission) {
            awaitingPermission = false;
            showReady();
        }
    }

    private void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Keeps one dialog on screen at a time; when not alive the call does nothing and the current
     * dialog stays.
     */
    private void show(AlertDialog nextDialog) {
        if (!alive()) return;
        dismiss();
        dialog = nextDialog;
        dialog.show();
    }

    /**
     * Changing generation first invalidates runnables the worker has already posted; interrupting
     * the task and disconnecting the connection unblock a worker stuck in a read, which then
     * throws and deletes its pending file.
     */
    private void cancel() {
        generation++;
        busy = false;
        deferred = null;
        if (task != null) task.cancel(true);
        HttpURLConnection active = connection;
        if (active != null) active.disconnect();
        dismiss();
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(24) is 24 * 2.75 + 0.5 = 66.5, truncated to
     * 66.
     */
    private int dp(int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    private String currentVersion() {
        return BuildConfig.VERSION_NAME + "（构建 " + BuildConfig.VERSION_CODE + "）";
    }

    /**
     * Refuses with a toast while another check or download is running, and clears release and
     * verifiedFile so an earlier verified file cannot be installed from this run.
     */
    public void check() {
        if (!alive()) return;
        if (busy) {
            Toast.makeText(activity, "正在处理更新，请先完成或取消", Toast.LENGTH_SHORT).show();
            return;
        }
        // Captured before the task is submitted; each worker step and each posted runnable
        // compares against this value.
        int expected = ++generation;
        busy = true;
        verifiedFile = null;
        release = null;
        AlertDialog progress = new AlertDialog.Builder(activity)
                .setTitle("检查更新")
                .setMessage("当前版本 " + currentVersion() + "\n正在读取最新版本…")
                .setNegativeButton("取消", (d, w) -> cancel())
                .create();
        progress.setCanceledOnTouchOutside(false);
        // Back-press cancellation goes to the same cancel() as the button, and touching outside is
        // disabled, so those are the only ways to close this dialog.
        progress.setOnCancelListener(d -> cancel());
        show(progress);
        task = executor.submit(() -> {
            try {
                Release fetched = readRelease(expected);
                // Checked again after readRelease returns so a manifest fetched just as the user
                // cancelled is dropped before anything is posted.
                requireActive(expected);
                ui(expected, () -> {
                    busy = false;
                    release = fetched;
                    // VERSION_CODE is the build shown by currentVersion, so any manifest build at
                    // or below it counts as up to date.
                    if (fetched.versionCode <= BuildConfig.VERSION_CODE) {
                        show(new AlertDialog.Builder(activity)
                                .setTitle("已是最新版本")
                                .setMessage("当前版本 " + currentVersion())
                                .setPositiveButton("知道了", null)
                                .create());
                    } else {
                        showRelease();
                    }
                });
            } catch (Exception error) {
                // Every failure lands here, including parse errors; Retry calls check() again,
                // which starts a new generation.
                ui(expected, () -> {
                    busy = false;
                    show(new AlertDialog.Builder(activity)
                            .setTitle("暂时无法检查更新")
                            .setMessage(error instanceof NotPublished
                                    ? "正式版本暂未发布，请稍后重试。"
                                    : "请检查网络连接后重试，现有接待功能可以继续使用。")
                            .setNegativeButton("稍后再说", null)
                            .setPositiveButton("重试", (d, w) -> check())
                            .create());
                });
            }
        });
    }

    /**
     * Size is shown in MiB with one decimal: 15,728,640 bytes becomes 15.0 MB; notes are appended
     * only when there are any.
     */
    private void showRelease() {
        if (release == null) return;
        String size = String.format(Locale.CHINA, "安装包 %.1f MB", release.size / 1_048_576.0);
        String body = release.displayVersion + " · 构建 " + release.versionCode + "\n" + size
                + (release.notes.isEmpty() ? "" : "\n\n" + release.notes)
                + "\n\n安装时会暂时离开应用，请先处理未发送的内容。";
        show(new AlertDialog.Builder(activity)
                .setTitle("发现新版本")
                .setMessage(body)
                .setNegativeButton("稍后再说", null)
                .setPositiveButton("下载更新", (d, w) -> download())
                .create());
    }

    /**
     * openConnection does not send the request, so callers can still add headers until
     * getResponseCode. Redirects are not followed, so a 3xx reply fails the callers' status-200
     * checks. Identity encoding keeps the byte count equal to Content-Length for the size limits.
     */
    private HttpURLConnection open(String address, int expected) throws Exception {
        requireActive(expected);
        HttpURLConnection opened = (HttpURLConnection) new URL(address).openConnection();
        opened.setInstanceFollowRedirects(false);
        opened.setConnectTimeout(CONNECT_TIMEOUT_MS);
        opened.setReadTimeout(READ_TIMEOUT_MS);
        opened.setUseCaches(false);
        opened.setRequestMethod("GET");
        opened.setRequestProperty("Accept-Encoding", "identity");
        opened.setRequestProperty("Cache-Control", "no-cache");
        opened.setRequestProperty("Cookie", "");
        // Published before the second active check so a cancel that races with this call is either
        // seen by requireActive or can disconnect this connection.
        connection = opened;
        requireActive(expected);
        return opened;
    }

    /**
     * Requires a JSON number without a fractional part: 3.0 yields 3, 3.5 fails because 3.5
     * differs from 3, and the string "3" fails; a missing key makes JSONObject.get throw.
     */
    private long readLong(JSONObject object, String name) throws Exception {
        Object value = object.get(name);
        if (!(value instanceof Number)) throw new IllegalArgumentException();
        Number number = (Number) value;
        long result = number.longValue();
        if (number.doubleValue() != result) throw new IllegalArgumentException();
        return result;
    }

    /**
     * Returns the trimmed string; whitespace-only text is rejected, and the maximum applies to the
     * trimmed length.
     */
    private String readText(JSONObject object, String name, int maximum) throws Exception {
        Object value = object.get(name);
        if (!(value instanceof String)) throw new IllegalArgumentException();
        String text = ((String) value).trim();
        if (text.isEmpty() || text.length() > maximum) throw new IllegalArgumentException();
        return text;
    }

    /**
     * Any deviation from the expected schema throws; check() treats every exception alike except
     * NotPublished.
     */
    private Release readRelease(int expected) throws Exception {
        HttpURLConnection current = open(MANIFEST_URL, expected);
        try {
            current.setRequestProperty("Accept", "application/json");
            // getResponseCode sends the request, so the Accept header set just above is included.
            int status = current.getResponseCode();
            if (status == 404 || status == 503) throw new NotPublished();
            // An unknown length of -1 passes here; the read loop below enforces the limit.
            if (status != 200 || current.getContentLengthLong() > MAX_MANIFEST_BYTES) {
                throw new IllegalArgumentException();
            }
            String type = current.getContentType();
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json")) {
                throw new IllegalArgumentException();
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream input = current.getInputStream()) {
                byte[] chunk = new byte[4096];
                int count;
                while ((count = input.read(chunk)) != -1) {
                    requireActive(expected);
                    // With 61,440 bytes buffered, a 4,096-byte chunk reaches exactly 65,536 and is
                    // allowed; any byte beyond that fails.
                    if (buffer.size() + count > MAX_MANIFEST_BYTES) {
                        throw new IllegalArgumentException();
                    }
                    buffer.write(chunk, 0, count);
                }
            }
            // The body is decoded as UTF-8 whatever charset parameter the content type carries.
            JSONObject object = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            long versionCode = readLong(object, "versionCode");
            long minimumVersion = readLong(object, "minSupportedVersionCode");
            long size = readLong(object, "sizeBytes");
            // schemaVersion must be exactly 1; the version and size rules live in AppUpdatePolicy.
            if (readLong(object, "schemaVersion") != 1
                    || !AppUpdatePolicy.validVersions(versionCode, minimumVersion)
                    || !AppUpdatePolicy.validSize(size)) {
                throw new IllegalArgumentException();
            }
            String versionName = readText(object, "versionName", 32);
            String displayVersion = readText(object, "displayVersion", 48);
            String url = readText(object, "downloadUrl", 240);
            String hash = readText(object, "sha256", 64);
            // publishedAt only has to parse as an ISO-8601 instant; the parsed value is not kept.
            Instant.parse(readText(object, "publishedAt", 48));
            if (!AppUpdatePolicy.validDownloadUrl(url) || !AppUpdatePolicy.validHash(hash)) {
                throw new IllegalArgumentException();
            }
            // releaseNotes is required and must be an array of at most 16 strings, each at most
            // 400 characters before trimming; each becomes one bullet line.
            JSONArray notesArray = object.getJSONArray("releaseNotes");
            if (notesArray.length() > 16) throw new IllegalArgumentException();
            StringBuilder notes = new StringBuilder();
            for (int i = 0; i < notesArray.length(); i++) {
                Object note = notesArray.get(i);
                if (!(note instanceof String) || ((String) note).length() > 400) {
                    throw new IllegalArgumentException();
                }
                if (notes.length() > 0) notes.append('\n');
                notes.append("• ").append(((String) note).trim());
            }
            return new Release((int) versionCode, versionName, displayVersion, url,
                    hash.toLowerCase(Locale.ROOT), size, notes.toString());
        } finally {
            // Runs on every path, and clears the shared connection only if no newer request has
            // replaced it.
            current.disconnect();
            if (connection == current) connection = null;
        }
    }

    /**
     * Shown from the release dialog and the failure dialog; it reuses the generation and busy
     * pattern of check() and builds its progress view in code.
     */
    private void download() {
        if (!alive()) return;
        Release release = this.release;
        // A second tap from a stale dialog while a download runs is ignored.
        if (release == null || busy) return;
        int expected = ++generation;
        busy = true;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(24), dp(16), dp(24), dp(8));
        TextView percent = new TextView(activity);
        percent.setTextSize(15);
        percent.setText("正在下载 " + release.displayVersion + "\n0%");
        layout.addView(percent, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(8));
        barParams.topMargin = dp(16);
        layout.addView(bar, barParams);
        AlertDialog progress = new AlertDialog.Builder(activity)
                .setTitle("下载更新")
                .setView(layout)
                .setNegativeButton("取消下载", (d, w) -> cancel())
                .create();
        progress.setCanceledOnTouchOutside(false);
        progress.setOnCancelListener(d -> cancel());
        show(progress);

        task = executor.submit(() -> {
            File pending = null;
            HttpURLConnection current = null;
            try {
                File directory = new File(activity.getCacheDir(), "updates");
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IllegalStateException();
                // The name includes the generation so a retried download never writes to a file an
                // abandoned attempt may still hold: build 42 at generation 7 gives
                // pending-42-7.apk.
                pending = new File(directory,
                        "pending-" + release.versionCode + "-" + expected + ".apk");
                File output = new File(directory, AppUpdatePolicy.fileName(release.versionCode));
                current = open(release.url, expected);
                current.setRequestProperty("Accept", "application/vnd.android.package-archive");
                if (current.getResponseCode() != 200) throw new IllegalArgumentException();
                long expectedLength = current.getContentLengthLong();
                // An unknown length of -1 is accepted; a known length must equal the manifest size
                // exactly.
                if (expectedLength != -1 && expectedLength != release.size) {
                    throw new IllegalArgumentException();
                }
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long downloaded = 0;
                int lastPercent = -1;
                try (InputStream input = current.getInputStream();
                     FileOutputStream stream = new FileOutputStream(pending)) {
                    byte[] chunk = new byte[32_768];
                    int count;
                    while ((count = input.read(chunk)) != -1) {
                        requireActive(expected);
                        downloaded += count;
                        // MAX_APK_BYTES (100 MiB) is a hard ceiling that applies whatever size the
                        // manifest claims.
                        if (downloaded > release.size || downloaded > AppUpdatePolicy.MAX_APK_BYTES) {
                            throw new IllegalArgumentException();
                        }
                        stream.write(chunk, 0, count);
                        digest.update(chunk, 0, count);
                        // 5,242,880 of 20,971,520 bytes gives 25; a post happens only when the
                        // value changes, so at most 101 per download, and at 100 the label
                        // switches to the verifying text because hashing and package checks
                        // follow.
                        int nextPercent = (int) (downloaded * 100 / release.size);
                        if (nextPercent != lastPercent) {
                            ui(expected, () -> {
                                bar.setProgress(nextPercent);
                                percent.setText(nextPercent == 100
                                        ? "正在校验安装包…"
                                        : "正在下载 " + release.displayVersion + "\n" + nextPercent + "%");
                            });
                            lastPercent = nextPercent;
                        }
                    }
                    // Forces the bytes to storage before the file is checked and renamed.
                    stream.getFD().sync();
                }
                // A short stream or a digest that differs from the manifest hash fails; the digest
                // covers exactly the bytes written to the file.
                if (downloaded != release.size
                        || !release.hash.equals(AppUpdatePolicy.hex(digest.digest()))) {
                    throw new IllegalArgumentException();
                }
                requireActive(expected);
                // The generation is checked around verifyPackage because parsing the archive can
                // take a while and the user may cancel meanwhile.
                verifyPackage(pending, release);
                requireActive(expected);
                // Only a fully verified package takes the final file name.
                if (output.exists() && !output.delete()) throw new IllegalStateException();
                // The rename stays within one directory; if it fails, the finally block below
                // still deletes the pending file.
                if (!pending.renameTo(output)) throw new IllegalStateException();
                ui(expected, () -> {
                    busy = false;
                    verifiedFile = output;
                    showReady();
                });
            } catch (Exception error) {
                // Network, size, hash, package and file errors all get the same dialog; its retry
                // calls download() again with the current release.
                ui(expected, () -> {
                    busy = false;
                    show(new AlertDialog.Builder(activity)
                            .setTitle("更新未完成")
                            .setMessage("安装包下载或校验失败，请检查网络后重新下载。")
                            .setNegativeButton("稍后再说", null)
                            .setPositiveButton("重新下载", (d, w) -> download())
                            .create());
                });
            } finally {
                if (current != null) {
                    current.disconnect();
                    if (connection == current) connection = null;
                }
                // Runs on every outcome; after a successful rename the pending file no longer
                // exists, so the delete simply returns false.
                if (pending != null) pending.delete();
            }
        });
    }

    /**
     * Accepts the archive only if its package name matches this app, its version code and name
     * equal the manifest's, and its signing certificates form the same set as the installed app's.
     */
    private void verifyPackage(File file, Release expected) throws Exception {
        PackageManager packageManager = activity.getPackageManager();
        // From Android P onwards signers come from signingInfo; older releases use the signatures
        // array.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo info = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = packageManager.getPackageInfo(activity.getPackageName(), flags);
        // VERSION_CODE is the build currentVersion reports, so an archive at or below it is
        // rejected even if the manifest listed it.
        if (info == null || expected.versionCode <= BuildConfig.VERSION_CODE
                || !activity.getPackageName().equals(info.packageName)
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode) != expected.versionCode
                || !expected.versionName.equals(info.versionName)) {
            throw new IllegalArgumentException();
        }
        Signature[] archiveSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners())
                : info.signatures;
        Signature[] installedSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (installed.signingInfo == null ? null : installed.signingInfo.getApkContentsSigners())
                : installed.signatures;
        // Both sides must have signers, at least one, and the same number of them.
        if (archiveSignatures == null || installedSignatures == null
                || archiveSignatures.length == 0
                || archiveSignatures.length != installedSignatures.length) {
            throw new IllegalArgumentException();
        }
        // Certificates are compared as sorted SHA-256 fingerprints so order does not matter:
        // archive [B, A] and installed [A, B] both become [A, B] and match. Each digest() call
        // resets the digest, so one instance serves every certificate.
        String[] candidate = new String[archiveSignatures.length];
        String[] current = new String[installedSignatures.length];
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (int i = 0; i < archiveSignatures.length; i++) {
            candidate[i] = AppUpdatePolicy.hex(digest.digest(archiveSignatures[i].toByteArray()));
            current[i] = AppUpdatePolicy.hex(digest.digest(installedSignatures[i].toByteArray()));
        }
        Arrays.sort(candidate);
        Arrays.sort(current);
        if (!Arrays.equals(candidate, current)) throw new IllegalArgumentException();
    }

    /**
     * The saved file is checked again each time because the cache can be cleared between download
     * and install; a missing file or wrong length sends the user back to check().
     */
    private void showReady() {
        if (!alive() || verifiedFile == null || release == null) return;
        if (!verifiedFile.isFile() || verifiedFile.length() != release.size) {
            verifiedFile = null;
            show(new AlertDialog.Builder(activity)
                    .setTitle("安装包已失效")
                    .setMessage("请重新检查更新并下载。")
                    .setPositiveButton("检查更新", (d, w) -> check())
                    .setNegativeButton("取消", null)
                    .create());
            return;
        }
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            show(new AlertDialog.Builder(activity)
                    .setTitle("允许安装示例更新")
                    .setMessage("安装包已校验。请在系统设置中允许此应用安装更新，返回后点“继续安装”。你也可以取消并继续接待。")
                    .setNegativeButton("暂不安装", null)
                    .setPositiveButton("打开设置", (d, w) -> {
                        try {
                            // Set before startActivity so the onResume after the settings screen
                            // re-enters showReady; cleared again if the screen cannot be opened.
                            awaitingPermission = true;
                            activity.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (Exception error) {
                            awaitingPermission = false;
                            showInstallError();
                        }
                    })
                    .create());
            return;
        }
        show(new AlertDialog.Builder(activity)
                .setTitle("更新已下载")
                .setMessage(release.displayVersion + " 已通过校验。请先保存未发送的内容，再由系统确认安装；账号和应用数据会保留。")
                .setNegativeButton("稍后安装", null)
                .setPositiveButton("继续安装", (d, w) -> install())
                .create());
    }

    /**
     * The permission is checked again because it can be withdrawn while the ready dialog is open;
     * showReady then shows the permission prompt instead.
     */
    private void install() {
        if (!alive() || verifiedFile == null || release == null) return;
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            showReady();
            return;
        }
        try {
            // The file is shared through a content URI with a read grant, and the ClipData carries
            // the same URI so the grant applies to it.
            Uri uri = UpdateFileProvider.uriFor(activity, verifiedFile);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("示例系统更新", uri));
            activity.startActivity(intent);
        } catch (Exception error) {
            showInstallError();
        }
    }

    /**
     * Retry goes back through showReady, so the file and the install permission are checked again.
     */
    private void showInstallError() {
        show(new AlertDialog.Builder(activity)
                .setTitle("无法打开安装程序")
                .setMessage("请检查系统的安装权限，或从 download.updates.example 下载正式包安装。")
                .setNegativeButton("取消", null)
                .setPositiveButton("重试", (d, w) -> showReady())
                .create());
    }

    /**
     * Once closed, check() and onResume() return early because alive() reads closed, and the
     * executor is shut down so no new task starts.
     */
    public void close() {
        if (closed) return;
        closed = true;
        generation++;
        deferred = null;
        HttpURLConnection active = connection;
        if (active != null) active.disconnect();
        if (task != null) task.cancel(true);
        executor.shutdownNow();
        // Drops every runnable still queued on the handler, so no posted action runs after close.
        handler.removeCallbacksAndMessages(null);
        dismiss();
    }
}
