/*
 * Sends JSON requests over HTTPS to /api/ paths under one server origin and delivers the results
 * on the Android main thread. get and post first check the path and body size. They then post to
 * the main looper, which reads the WebView cookie for the URL and hands the work to a two-thread
 * pool. perform connects, reads at most 1 MiB, turns the outcome into a status and message, and
 * posts back so Set-Cookie headers are stored before the Callback runs. Each main-thread step
 * rechecks that the instance is open and the activity alive, and close stops queued work and open
 * connections.
 */
package com.pelsalio.support;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONObject;

public final class NativeApi {
    /**
     * 1 MiB limit, applied to request bodies in UTF-8 bytes and to responses both through
     * Content-Length and while reading.
     */
    private static final int MAX_BYTES = 1024 * 1024;

    /**
     * At most one method runs per request, on the main thread and only while live. status is 0
     * when the request failed before a response code was read.
     */
    public interface Callback {
        void done(JSONObject response);
        void failed(int status, String message);
    }

    private final Activity activity;
    private final String origin;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Connections now open, kept so close can disconnect them from another thread.
     */
    private final Set<HttpsURLConnection> active = ConcurrentHashMap.newKeySet();
    /**
     * Two fixed threads and a queue of 32. With AbortPolicy, a 35th pending task is rejected and
     * reported by request instead of blocking. Daemon threads do not keep the process alive.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(
        2, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(32),
        runnable -> {
            Thread thread = new Thread(runnable, "native-api");
            thread.setDaemon(true);
            return thread;
        }, new ThreadPoolExecutor.AbortPolicy());

    public NativeApi(Activity activity, String configuredAddress) {
        this.activity = activity;
        this.origin = ServerAddress.normalize(configuredAddress, false);
    }

    public String origin() {
        return origin;
    }

    public void get(String path, Callback callback) {
        request("GET", path, null, callback);
    }

    public void post(String path, JSONObject body, Callback callback) {
        // A null body is sent as an empty JSON object, so POST always has a body and GET never
        // does.
        request("POST", path, body == null ? "{}" : body.toString(), callback);
    }

    /**
     * Accepts only paths whose segments are letters, digits, underscores and hyphens, such as
     * /api/users/42. A query survives, because getRawPath excludes it, and is appended to origin
     * as written. "/api//x" and "/api/a/../b" both fail the raw-path pattern.
     */
    static URL endpoint(String origin, String path) throws Exception {
        // Prefilter run before URI parsing: rejects null, non-/api/ paths, backslashes and any
        // space or control character.
        if (path == null || !path.startsWith("/api/") || path.startsWith("//") || path.indexOf('\\') >= 0
            || path.chars().anyMatch(value -> value <= 32 || value == 127)) {
            throw new IllegalArgumentException();
        }
        URI relative = new URI(path);
        if (relative.isAbsolute() || relative.getRawAuthority() != null || relative.getRawFragment() != null
            || !relative.getRawPath().matches("/api/[A-Za-z0-9_-]+(?:/[A-Za-z0-9_-]+)*")) {
            throw new IllegalArgumentException();
        }
        URL url = new URL(origin + path);
        if (!ServerAddress.sameOrigin(origin, url.toString())) throw new IllegalArgumentException();
        return url;
    }

    private boolean live() {
        return !closed.get() && !activity.isFinishing() && !activity.isDestroyed();
    }

    private void request(String method, String path, String body, Callback callback) {
        // Returns silently, with no callback, when callback is null or the instance is closed.
        if (callback == null || closed.get()) return;
        URL url;
        try {
            url = endpoint(origin, path);
            if (body != null && body.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
                throw new IllegalArgumentException();
            }
        } catch (Exception error) {
            failure(callback, 0, "请求地址或内容无效。");
            return;
        }
        // The cookie is read on the main thread and passed to the worker as a string.
        main.post(() -> {
            if (!live()) return;
            String cookie = CookieManager.getInstance().getCookie(url.toString());
            try {
                executor.execute(() -> perform(method, url, body, cookie, callback));
            } catch (RejectedExecutionException error) {
                failure(callback, 0, "当前请求较多，请稍后重试。");
            }
        });
    }

    private void perform(String method, URL url, String body, String cookie, Callback callback) {
        if (closed.get()) return;
        int status = 0;
        JSONObject json = null;
        String failure = null;
        List<String> cookies = Collections.emptyList();
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) url.openConnection();
            active.add(connection);
            // Registered before this check so a racing close either finds it in active or is seen
            // here. The return still runs finally, which removes and disconnects it.
            if (closed.get()) return;
            // Redirects are not followed. Any 3xx becomes a failure message below, not a request
            // to another location.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Origin", origin);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            status = connection.getResponseCode();
            // Set-Cookie headers are kept for every status, including errors and redirects.
            cookies = readCookies(connection.getHeaderFields());
            if (status >= 300 && status < 400) {
                failure = "服务返回了重定向，请检查服务地址后重试。";
            } else if (connection.getContentLengthLong() > MAX_BYTES) {
                throw new ResponseTooLarge();
            } else {
                // Error bodies come from getErrorStream. A null stream reads as empty text.
                String value = readBody(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
                // An empty 204 or 205 counts as an empty object. An empty body with any other
                // status fails parsing.
                if (value.isEmpty() && (status == 204 || status == 205)) {
                    json = new JSONObject();
                } else {
                    try {
                        json = new JSONObject(value);
                    } catch (Exception error) {
                        if (status >= 200 && status < 300) {
                            failure = "服务返回了无法识别的数据，请重试。";
                        } else {
                            failure = "服务暂时无法完成请求，请稍后重试。";
                        }
                    }
                }
                // For a non-2xx status, a parsed body's text wins over the parse-failure text. For
                // example, 403 with body {} gives the 403 default message.
                if (status < 200 || status >= 300) {
                    if (json != null) {
                        failure = message(json, status);
                    } else if (failure == null) {
                        failure = defaultMessage(status);
                    }
                }
            }
        } catch (SSLException error) {
            failure = "证书验证失败，请联系管理员。";
        } catch (SocketTimeoutException error) {
            failure = "连接超时，请检查网络后重试。";
        } catch (ResponseTooLarge error) {
            failure = "服务返回的数据过大，请缩小查询范围后重试。";
        } catch (Exception error) {
            failure = "连接失败，请检查网络后重试。";
        } finally {
            if (connection != null) {
                active.remove(connection);
                connection.disconnect();
            }
        }
        final List<String> cookiesToApply = cookies;
        final String errorCopy = failure;
        final int statusCopy = status;
        final JSONObject jsonCopy = json;
        main.post(() -> {
            if (!live()) return;
            // Cookies are stored before the callback runs, so a follow-up request made from done
            // already sends them.
            applyCookies(url.toString(), cookiesToApply, () -> {
                if (!live()) return;
                if (errorCopy != null) callback.failed(statusCopy, errorCopy);
                else if (jsonCopy != null) callback.done(jsonCopy);
                else callback.failed(statusCopy, "服务返回为空，请重试。");
            });
        });
    }

    /**
     * Names are compared ignoring case, and the null key HttpURLConnection uses for the status
     * line is skipped.
     */
    private static List<String> readCookies(Map<String, List<String>> headers) {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() != null && "Set-Cookie".equalsIgnoreCase(entry.getKey()) && entry.getValue() != null) {
                result.addAll(entry.getValue());
            }
        }
        return result;
    }

    private void applyCookies(String url, List<String> cookies, Runnable onDone) {
        if (!live()) return;
        if (cookies.isEmpty()) {
            onDone.run();
            return;
        }
        applyCookie(url, cookies, 0, onDone);
    }

    /**
     * Each cookie is set from the previous setCookie completion. Storage is flushed once at the
     * end, then onDone runs. Liveness is rechecked at each step, so closing drops the chain.
     */
    private void applyCookie(String url, List<String> cookies, int index, Runnable onDone) {
        if (!live()) return;
        CookieManager manager = CookieManager.getInstance();
        if (index == cookies.size()) {
            manager.flush();
            onDone.run();
            return;
        }
        manager.setCookie(url, cookies.get(index), value -> applyCookie(url, cookies, index + 1, onDone));
    }

    /**
     * Reads in 8 KiB chunks. With full reads, 128 reads reach exactly 1,048,576 bytes and still
     * pass, and the 129th throws ResponseTooLarge.
     */
    private static String readBody(InputStream input) throws Exception {
        if (input == null) return "";
        try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] part = new byte[8192];
            int total = 0;
            int read;
            while ((read = in.read(part)) != -1) {
                total += read;
                if (total > MAX_BYTES) throw new ResponseTooLarge();
                out.write(part, 0, read);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static String defaultMessage(int status) {
        if (status == 401) return "登录已过期，请重新登录。";
        if (status == 403) return "当前账号没有执行此操作的权限。";
        return "操作未完成，请稍后重试。";
    }

    /**
     * Prefers "error" over "message", falls back to the status default and cuts server text to 500
     * characters.
     */
    private static String message(JSONObject body, int status) {
        String value = body.optString("error", "");
        if (value.isEmpty()) value = body.optString("message", "");
        if (value.isEmpty()) return defaultMessage(status);
        return value.substring(0, Math.min(value.length(), 500));
    }

    /**
     * Always posted, so even immediate validation failures arrive asynchronously and are dropped
     * after close or activity teardown.
     */
    private void failure(Callback callback, int status, String message) {
        main.post(() -> {
            if (live()) callback.failed(status, message);
        });
    }

    public void close() {
        // compareAndSet makes repeated calls no-ops. shutdownNow interrupts workers and drops
        // queued tasks, and disconnecting unblocks socket I/O that interruption does not end.
        // Results from a running perform are still posted, but live() then suppresses the
        // callback.
        if (!closed.compareAndSet(false, true)) return;
        executor.shutdownNow();
        for (HttpsURLConnection connection : active) connection.disconnect();
        active.clear();
    }

    /**
     * Checked exception that routes both size checks to the same too-large message.
     */
    private static final class ResponseTooLarge extends Exception {
        private static final long serialVersionUID = 1L;
    }
}
