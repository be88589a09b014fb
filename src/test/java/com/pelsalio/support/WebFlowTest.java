/*
 * Covers the agent web page the app opens for media, attachments and calls, and the back stack
 * around it. openMedia signs in, opens conversation c4 and passes the consent prompt. Each test
 * then works on the WebView's client, chrome client and download listener through Robolectric
 * shadows, and the Chooser and Capture fakes play the page's file-picker and microphone requests.
 * The tests check that navigation, audio capture and downloads are allowed for the configured
 * address and refused for another origin.
 */
package com.pelsalio.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Pair;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Media and attachments in the web flow, and back navigation. */
public class WebFlowTest extends AppTest {
    /**
     * Expected page URL prefix; the nativeMedia value names the entry that was opened, such as
     * image, attachment or call.
     */
    private static final String CHAT = ADDRESS + "/agent?site=north&chatSite=north&nativeConversation=c4&nativeMedia=";

    /**
     * Each entry passes through the same consent prompt before the page loads.
     */
    private WebView openMedia(String entry) {
        signIn("alice");
        click("我的");
        clickRow("张伟");
        click("更多聊天功能");
        click(entry);
        click("开启并继续");
        return web();
    }

    @Test
    public void mediaEntriesAndAttachmentsOpenTheAgentPage() {
        WebView web = openMedia("图片 / 照片");
        assertEquals(CHAT + "image", shadowOf(web).getLastLoadedUrl());
        click("返回工作台");
        assertNotNull(waitFor("查看客户资料"));
        // An attachment row in the chat opens the same page with nativeMedia=attachment.
        clickRow("语音消息\n打开查看");
        assertEquals(CHAT + "attachment", shadowOf(web()).getLastLoadedUrl());
        click("返回工作台");
        click("更多聊天功能");
        click("语音通话");
        assertEquals(CHAT + "call", shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void pagesStayOnTheAgentsOwnOrigin() {
        WebView web = openMedia("文件附件");
        String start = shadowOf(web).getLastLoadedUrl();
        // true means the app took over the load. A foreign origin is blocked with a toast and the
        // page stays put, while /conversations is redirected to /agent. /login and a same-origin
        // blob load in place, and a foreign blob is stopped.
        assertTrue(navigate(web, "https://other.example/agent"));
        assertEquals("此页面不能在客服工作台中打开", ShadowToast.getTextOfLatestToast());
        assertEquals(start, shadowOf(web).getLastLoadedUrl());
        assertTrue(navigate(web, ADDRESS + "/conversations"));
        assertEquals(ADDRESS + "/agent", shadowOf(web).getLastLoadedUrl());
        assertFalse(navigate(web, ADDRESS + "/login"));
        assertFalse(navigate(web, "blob:" + ADDRESS + "/0f4c2b"));
        assertTrue(navigate(web, "blob:https://other.example/0f4c2b"));
    }

    @Test
    public void filePickerVoiceCaptureAndDownloadsStayWithTheService() {
        WebView web = openMedia("语音消息");
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        Uri[][] picked = new Uri[1][];
        // The accept string is filtered as in ServerAddress.attachmentTypes, so the picker intent
        // carries only image/png.
        assertTrue(chrome.onShowFileChooser(web, value -> picked[0] = value, new Chooser("image/PNG, video/mp4")));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertArrayEquals(new String[] {"image/png"}, started.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Uri photo = Uri.parse("content://media/photo/1");
        // Delivering the activity result must reach the page's callback with the chosen URI.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] {photo}, picked[0]);

        // A capture request from another origin is denied without asking for the microphone.
        Capture foreign = new Capture("https://other.example/");
        chrome.onPermissionRequest(foreign);
        assertTrue(foreign.denied);
        Capture own = new Capture(ADDRESS + "/");
        // For the app's own origin, Android's RECORD_AUDIO permission is asked for first. Audio
        // capture is granted to the page only after the permission result comes back.
        chrome.onPermissionRequest(own);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.RECORD_AUDIO},
            new int[] {PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, own.granted);

        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // A download from another origin is dropped. One from the service is queued with the
        // session cookie copied into a Cookie header.
        shadowOf(web).getDownloadListener().onDownloadStart("https://other.example/a.pdf", "", "", "application/pdf", 3);
        assertEquals(0, shadowOf(downloads).getRequestCount());
        shadowOf(web).getDownloadListener().onDownloadStart(ADDRESS + "/files/contract.pdf", "",
            "attachment; filename=contract.pdf", "application/pdf", 3);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(Uri.parse(ADDRESS + "/files/contract.pdf"), shadowOf(request).getUri());
        boolean session = false;
        for (Pair<String, String> header : shadowOf(request).getRequestHeaders()) {
            session |= header.first.equals("Cookie") && header.second.startsWith("session=");
        }
        assertTrue(session);
    }

    @Test
    public void backLeavesTheWebThenTheChatThenSearchThenTheApp() {
        openMedia("图片 / 照片");
        // Each back press goes one level: from the web page to the chat, from the chat to the
        // list, then closing search, and only after that finishing the activity.
        activity.onBackPressed();
        assertNotNull(waitFor("查看客户资料"));
        activity.onBackPressed();
        assertNotNull(waitFor("切换项目"));
        assertNull(find("查看客户资料"));
        click("搜索会话");
        assertNotNull(waitFor("搜索客户或消息"));
        activity.onBackPressed();
        settle();
        assertNull(find("搜索客户或消息"));
        // The list screen must survive the press that closes search; only the next press finishes
        // the activity.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Feeds a main-frame GET with a user gesture to the client's shouldOverrideUrlLoading and
     * returns its answer.
     */
    private static boolean navigate(WebView web, String url) {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    /**
     * Minimal FileChooserParams with one accept entry. createIntent returns null, so the picker
     * intent checked in the test is one the app builds itself.
     */
    private static final class Chooser extends WebChromeClient.FileChooserParams {
        private final String accept;
        Chooser(String accept) { this.accept = accept; }
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[] {accept}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return null; }
    }

    /**
     * PermissionRequest fake that asks only for audio capture and records whether the app granted
     * or denied it.
     */
    private static final class Capture extends PermissionRequest {
        private final String origin;
        String[] granted;
        boolean denied;
        Capture(String origin) { this.origin = origin; }
        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return new String[] {RESOURCE_AUDIO_CAPTURE}; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }
}
