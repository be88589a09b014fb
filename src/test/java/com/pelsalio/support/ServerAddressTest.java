/*
 * Plain JUnit tests of ServerAddress's static helpers, run with no Android runtime. They fix how a
 * typed address is normalized to a bare HTTPS origin and which URLs count as that origin's agent
 * pages. They also fix where navigation is redirected, how blob URLs are matched and which
 * attachment MIME types are offered.
 */
package com.pelsalio.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ServerAddressTest {
    private static final String BASE = "https://support.example";

    @Test
    public void normalizeKeepsOnlyAnHttpsOrigin() {
        // Case, surrounding spaces, the default port 443 and a trailing slash are dropped, while a
        // non-default port such as 8443 is kept.
        assertEquals(BASE, ServerAddress.normalize("  https://Support.EXAMPLE:443/ "));
        assertEquals(BASE + ":8443", ServerAddress.normalize("HTTPS://support.example:8443"));
        // Every rejection gives the same message. The rejected inputs are a missing or non-HTTPS
        // scheme, a path, user info, a query, a fragment, ports 0 and 65536, and loopback hosts
        // given by name or by address.
        for (String bad : new String[] {null, "", "support.example", "http://support.example", BASE + "/agent",
                "https://agent@support.example", BASE + "?site=1", BASE + "#top", BASE + ":0", BASE + ":65536",
                "https://localhost", "https://desk.localhost", "https://127.0.0.1", "https://[::1]"}) {
            try {
                ServerAddress.normalize(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                assertEquals("请输入有效 HTTPS 服务域名，不含路径、账号或查询参数。", expected.getMessage());
            }
        }
        // The two-argument form with true admits a loopback address with a port. restoreSaved with
        // false turns such a saved value, or null, into an empty string.
        assertEquals("https://127.0.0.1:5443", ServerAddress.normalize(" https://127.0.0.1:5443 ", true));
        assertEquals("", ServerAddress.restoreSaved("https://127.0.0.1:5443", false));
        assertEquals("", ServerAddress.restoreSaved(null, false));
    }

    @Test
    public void agentPagesAreTheSameOriginsAgentLoginAndRecoverWithoutViewOrSection() {
        // An agent page needs the same scheme, host and effective port (443 may be written out),
        // no user info, and exactly the path /agent, /login or /recover.
        assertTrue(ServerAddress.isAgentPage(BASE, BASE + "/agent?site=north"));
        assertTrue(ServerAddress.isAgentPage(BASE, "https://SUPPORT.example:443/login"));
        assertTrue(ServerAddress.isAgentPage(BASE, BASE + "/recover"));
        // A view or section query key makes a URL not an agent page, even when written in another
        // case (View) or with a percent escape. A trailing slash on /agent also fails.
        assertFalse(ServerAddress.isAgentPage(BASE, BASE + "/agent?View=all"));
        assertFalse(ServerAddress.isAgentPage(BASE, BASE + "/agent?site=1&%73ection=x"));
        assertFalse(ServerAddress.isAgentPage(BASE, BASE + "/agent/"));
        assertFalse(ServerAddress.isAgentPage(BASE, "http://support.example/agent"));
        assertFalse(ServerAddress.isAgentPage(BASE, BASE + ":8443/agent"));
        assertFalse(ServerAddress.isAgentPage(BASE, "https://me@support.example/agent"));
    }

    @Test
    public void navigationGoesToAgentPagesOrRedirectsRootAndConversations() {
        // Agent pages pass through unchanged along with their query. The bare origin, its root and
        // /conversations go to /agent, and any other path or origin gives null.
        assertEquals(BASE + "/login?next=1", ServerAddress.agentNavigationTarget(BASE, BASE + "/login?next=1"));
        assertEquals(BASE + "/agent", ServerAddress.agentNavigationTarget(BASE, BASE));
        assertEquals(BASE + "/agent", ServerAddress.agentNavigationTarget(BASE, BASE + "/"));
        assertEquals(BASE + "/agent", ServerAddress.agentNavigationTarget(BASE, BASE + "/conversations?id=4"));
        assertNull(ServerAddress.agentNavigationTarget(BASE, BASE + "/settings"));
        assertNull(ServerAddress.agentNavigationTarget(BASE, "https://other.example/"));
        // agentPageOrDefault falls back to the configured origin's /agent when the page is on
        // another host.
        assertEquals(BASE + "/agent", ServerAddress.agentPageOrDefault(BASE, "https://other.example/agent"));
        // sameBlobOrigin needs the blob: prefix followed by the same origin; a plain URL or null
        // gives false.
        assertTrue(ServerAddress.sameBlobOrigin(BASE, "blob:" + BASE + "/7d1f"));
        assertFalse(ServerAddress.sameBlobOrigin(BASE, "blob:https://other.example/7d1f"));
        assertFalse(ServerAddress.sameBlobOrigin(BASE, BASE + "/7d1f"));
        assertFalse(ServerAddress.sameBlobOrigin(BASE, null));
    }

    @Test
    public void attachmentTypesKeepSupportedImageAndAudioTypesOrOfferAll() {
        assertArrayEquals(new String[] {"image/png"},
            ServerAddress.attachmentTypes(new String[] {"image/PNG, video/mp4", "image/png"}));
        assertArrayEquals(new String[] {"audio/*", "image/webp"},
            ServerAddress.attachmentTypes(new String[] {" audio/* ", null, "image/webp,.pdf"}));
        // When nothing supported remains, including for null input, the full list of seven types
        // is offered.
        String[] all = {"image/jpeg", "image/png", "image/gif", "image/webp", "audio/webm", "audio/ogg", "audio/mp4"};
        assertArrayEquals(all, ServerAddress.attachmentTypes(new String[] {"video/*", ""}));
        assertArrayEquals(all, ServerAddress.attachmentTypes(null));
    }
}
