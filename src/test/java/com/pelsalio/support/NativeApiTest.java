/*
 * Checks NativeApi's path guard and its callback contract against the stub server. endpoint must
 * accept only well-formed paths under /api/ on the given origin and must throw
 * IllegalArgumentException for anything else. The call helper turns either callback into one
 * "status text" string, so a single assertion covers both success and failure. close must stop any
 * later callback.
 */
package com.pelsalio.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class NativeApiTest extends AppTest {
    private static final String ORIGIN = "https://support.example";

    @Test
    public void endpointTakesOnlyApiPathsOnTheOrigin() throws Exception {
        assertEquals(ORIGIN + "/api/conversations?site=north&q=%E5%8F%91",
            NativeApi.endpoint(ORIGIN, "/api/conversations?site=north&q=%E5%8F%91").toString());
        // Rejected inputs: null, relative or non-/api paths, protocol-relative paths, empty or
        // doubled segments, dot segments, fragments, and whitespace, backslash or control
        // characters.
        for (String bad : new String[] {null, "api/login", "/login", "//api/login", "/api/", "/api//x", "/api/../login",
                "/api/x#top", "/api/x y", "/api/x\\y", "/api/x\ty", "/api/x\u007f"}) {
            try {
                NativeApi.endpoint(ORIGIN, bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void failuresCarryTheStatusAndTheRightMessage() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NativeApi api = new NativeApi(host, ORIGIN);
        // An invalid path still reaches the failed callback with status 0 and does not throw.
        assertEquals("0 请求地址或内容无效。", call(api, "/api/../login", null));
        assertEquals("401 账号或密码错误", call(api, "/api/login", "{\"account\":\"alice\",\"password\":\"x\"}"));
        assertEquals("200 {}", call(api, "/api/login", "{\"account\":\"alice\",\"password\":\"alice-pass\"}"));
        assertEquals("403 没有该项目的权限", call(api, "/api/chat-settings?site=elsewhere", null));
        // An unreachable host also reports status 0, but with the connection message rather than
        // the invalid-address one.
        assertEquals("0 连接失败，请检查网络后重试。", call(new NativeApi(host, "https://absent.example"), "/api/login", "{}"));
        // After close, either callback fails the test; later(100) gives a late answer the chance
        // to arrive.
        api.close();
        api.get("/api/chat-reception", new NativeApi.Callback() {
            public void done(JSONObject response) { fail("answered after close"); }
            public void failed(int status, String message) { fail("failed after close"); }
        });
        later(100);
    }

    private String call(NativeApi api, String path, String body) {
        // A one-element array lets the anonymous callback hand its result back, and waitUntil
        // polls it until either callback has run.
        String[] result = new String[1];
        NativeApi.Callback callback = new NativeApi.Callback() {
            public void done(JSONObject response) { result[0] = "200 " + response; }
            public void failed(int status, String message) { result[0] = status + " " + message; }
        };
        try {
            if (body == null) api.get(path, callback);
            else api.post(path, new JSONObject(body), callback);
        } catch (Exception error) {
            // Any exception thrown while issuing the call fails the test outright and is not
            // reported through the callback.
            throw new AssertionError(error);
        }
        waitUntil(() -> result[0] != null);
        return result[0];
    }
}
