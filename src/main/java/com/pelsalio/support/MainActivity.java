/*
 * Runs the whole app from one activity by swapping its content view among an address form, a login
 * form, the conversation workspace and a full-screen WebView. onCreate shows the address form when
 * no saved server is found; otherwise it builds a NativeApi for that origin and opens the
 * workspace. expired() tears down the workspace and the web view and returns to login;
 * loadProjects calls it on a 401, and NativeConversations can call it through Host. The fields
 * api, conversations, web, picker and audioRequest are shared state: each screen change closes
 * what the previous screen held, and onDestroy closes all of it.
 */
package com.pelsalio.support;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher activity: joins the address screen, the native login, the conversation workspace,
 * the web flow and the update manager. Views are built in code with NativeUi.
 */
public final class MainActivity extends Activity implements NativeLoginView.Listener, NativeConversations.Host {
    /**
     * SharedPreferences file name; AppTest.preference reads the same name, so the two must change
     * together.
     */
    private static final String PREFERENCES = "moyu-native-preferences";
    /**
     * Key under which the normalized server origin is stored.
     */
    private static final String ADDRESS = "server";
    /**
     * Request codes that route onActivityResult and onRequestPermissionsResult back to the pending
     * file chooser or microphone request.
     */
    private static final int PICK_FILE = 1, RECORD_AUDIO = 2;

    private NativeUi ui;
    private NativeUpdateManager updates;
    private NativeApi api;
    private NativeLoginView login;
    private NativeConversations conversations;
    private LinearLayout workspace, header;
    private TextView projectName;
    private WebView web;
    /**
     * WebView file-chooser callback awaiting its answer. Replacing or discarding it first passes
     * null, except when no picker app exists and onShowFileChooser returns false instead.
     */
    private ValueCallback<Uri[]> picker;
    /**
     * Microphone request held while the system permission dialog is up; a newer request, or
     * closing the web view, denies it.
     */
    private PermissionRequest audioRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ui = new NativeUi(this);
        // The dark theme follows the system night mode in force at creation.
        ui.setDark((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
            == Configuration.UI_MODE_NIGHT_YES);
        updates = new NativeUpdateManager(this);
        // An empty result means there is no usable saved address, so the user must enter one.
        // Otherwise the workspace opens straight away and relies on a 401 to fall back to login.
        String saved = ServerAddress.restoreSaved(preferences().getString(ADDRESS, null), false);
        if (saved.isEmpty()) {
            showAddress();
        } else {
            api = new NativeApi(this, saved);
            showWorkspace();
        }
    }

    private SharedPreferences preferences() {
        return getSharedPreferences(PREFERENCES, MODE_PRIVATE);
    }

    private void showAddress() {
        LinearLayout page = ui.column();
        page.setBackgroundColor(ui.surface);
        page.setPadding(ui.dp(24), ui.dp(48), ui.dp(24), ui.dp(24));
        page.addView(ui.text("服务地址", 22, true));
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        field.setHint("https://support.example");
        field.setTextColor(ui.ink);
        field.setHintTextColor(ui.secondary);
        // When this screen is reached from the login screen's service settings, the field starts
        // from the current origin.
        if (api != null) field.setText(api.origin());
        page.addView(field, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView error = ui.text("", 13, false);
        error.setTextColor(ui.danger);
        error.setVisibility(View.GONE);
        page.addView(error);
        page.addView(ui.primaryButton("连接", () -> {
            String origin;
            try {
                // normalize rejects bad input with IllegalArgumentException, whose message is
                // shown below the field while the screen stays open.
                origin = ServerAddress.normalize(field.getText().toString());
            } catch (IllegalArgumentException bad) {
                error.setText(bad.getMessage());
                error.setVisibility(View.VISIBLE);
                return;
            }
            // The origin is saved before connecting, so the next launch skips this screen; the old
            // NativeApi is closed before it is replaced.
            preferences().edit().putString(ADDRESS, origin).apply();
            if (api != null) api.close();
            api = new NativeApi(this, origin);
            showLogin("");
        }), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        setContentView(page);
    }

    private void showLogin(String message) {
        // A fresh view is built each time and kept in login, so submit can reach the form that
        // sent the request.
        login = new NativeLoginView(this, ui, this);
        login.showError(message);
        setContentView(login);
    }

    @Override
    public void submit(String account, String password) {
        // Captured so the callback updates this form even if login is replaced before the answer
        // arrives.
        NativeLoginView form = login;
        JSONObject body = new JSONObject();
        try {
            // The keys are literals, so the empty catch only satisfies the checked JSONException.
            body.put("account", account).put("password", password);
        } catch (Exception ignored) {
        }
        // The response body is not read; success alone leads to a newly built workspace.
        api.post("/api/login", body, new NativeApi.Callback() {
            public void done(JSONObject response) {
                showWorkspace();
            }

            public void failed(int status, String message) {
                // On failure the form is re-enabled, shows the server's message and loses the
                // typed password.
                form.setBusy(false);
                form.showError(message);
                form.clearPassword();
            }
        });
    }

    @Override
    public void alternateLogin() {
        // Passes the relative path "/login" to the web flow, which resolves it against the current
        // origin.
        webFlow("/login");
    }

    @Override
    public void serviceSettings() {
        showAddress();
    }

    private void showWorkspace() {
        // Closing the old NativeConversations first keeps at most one alive, and replacing it
        // makes any pending loadProjects answer for the old one stale.
        closeConversations();
        conversations = new NativeConversations(this, api, ui, this);
        workspace = ui.column();
        workspace.setBackgroundColor(ui.background);
        header = ui.row();
        header.setBackgroundColor(ui.surface);
        header.setPadding(ui.dp(16), 0, ui.dp(4), 0);
        projectName = ui.text("正在加载项目…", 17, true);
        projectName.setSingleLine(true);
        // Zero width with weight 1 gives the title whatever space the action buttons leave.
        header.addView(projectName, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        header.addView(conversations.actions());
        header.addView(ui.iconButton("project", "切换项目", () -> loadProjects(true)));
        header.addView(ui.iconButton("update", "检查更新", updates::check));
        workspace.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(56)));
        // The conversation view fills the height below the 56 dp header.
        workspace.addView(conversations.view(), new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(workspace);
        // false opens the first project without showing a list.
        loadProjects(false);
    }

    /** Reads the agent's projects; the first opens, or with pick a sheet lists them all. */
    private void loadProjects(boolean pick) {
        // Snapshot of the workspace this request belongs to. Answers that arrive after
        // showWorkspace or expired has replaced or cleared it are dropped.
        NativeConversations target = conversations;
        api.get("/api/chat-reception", new NativeApi.Callback() {
            public void done(JSONObject response) {
                if (target != conversations) return;
                JSONArray sites = response.optJSONArray("sites");
                if (sites == null || sites.length() == 0) {
                    projectName.setText("暂无可接待的项目");
                } else if (!pick) {
                    // Without pick, only the first listed site opens, even when several are
                    // returned.
                    choose(sites.optJSONObject(0), null);
                } else {
                    LinearLayout list = ui.column();
                    // A one-slot array, so the button lambdas, which are built before the dialog
                    // exists, can dismiss it once it is created.
                    Dialog[] sheet = new Dialog[1];
                    for (int index = 0; index < sites.length(); index++) {
                        JSONObject site = sites.optJSONObject(index);
                        list.addView(ui.textButton(site.optString("name"), () -> choose(site, sheet[0])));
                    }
                    sheet[0] = ui.sheet("切换项目", list, null);
                    sheet[0].show();
                }
            }

            public void failed(int status, String message) {
                if (target != conversations) return;
                // A 401 means the session has ended, so the whole workspace is dropped for login;
                // other failures only show a toast.
                if (status == 401) expired();
                else ui.toast(message);
            }
        });
    }

    private void choose(JSONObject site, Dialog sheet) {
        // sheet is null for the automatic first choice.
        if (sheet != null) sheet.dismiss();
        projectName.setText(site.optString("name"));
        // NativeConversations switches projects by id; the name is passed along for display.
        conversations.project(site.optString("id"), site.optString("name"));
    }

    private void closeConversations() {
        if (conversations != null) conversations.close();
        conversations = null;
    }

    @Override
    public void detailChanged(boolean open) {
        // Hides the header while a conversation's detail is open; header is null until the first
        // workspace is built.
        if (header != null) header.setVisibility(open ? View.GONE : View.VISIBLE);
    }

    @Override
    public void expired() {
        // Conversations and the web view close before login shows, which also ends any pending
        // file chooser or microphone request.
        closeConversations();
        closeWeb();
        showLogin("登录已过期，请重新登录。");
    }

    @Override
    public void webFlow(String relative) {
        // Read before closeWeb; every listener below checks URLs against this origin.
        String origin = api.origin();
        closeWeb();
        LinearLayout screen = ui.column();
        screen.setBackgroundColor(ui.surface);
        LinearLayout bar = ui.row();
        bar.addView(ui.iconButton("back", "返回工作台", this::leaveWeb));
        bar.addView(ui.text("返回工作台", 16, true));
        screen.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(56)));
        web = new WebView(this);
        // JavaScript and DOM storage are enabled for the server's pages, and cookies are accepted
        // so the web session persists and downloads can reuse it.
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // A URL on the same blob origin loads in place. Otherwise agentNavigationTarget
                // decides: null blocks the URL with a toast, the unchanged URL loads in place, and
                // any other value is loaded instead, with true returned so the original is not
                // loaded.
                if (ServerAddress.sameBlobOrigin(origin, url)) return false;
                String target = ServerAddress.agentNavigationTarget(origin, url);
                if (target == null) {
                    ui.toast("此页面不能在客服工作台中打开");
                    return true;
                }
                if (target.equals(url)) return false;
                view.loadUrl(target);
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Each chooser callback must be answered, so a still-open one is cancelled with
                // null before the new one is kept.
                if (picker != null) picker.onReceiveValue(null);
                picker = callback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, ServerAddress.attachmentTypes(params.getAcceptTypes()))
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                try {
                    startActivityForResult(intent, PICK_FILE);
                } catch (ActivityNotFoundException missing) {
                    picker = null;
                    return false;
                }
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // True only when at least one resource is asked for and every one is audio
                // capture; an empty list, or any other resource, is denied below.
                boolean audio = request.getResources().length > 0 && Arrays.stream(request.getResources())
                    .allMatch(PermissionRequest.RESOURCE_AUDIO_CAPTURE::equals);
                if (!audio || !ServerAddress.sameOrigin(origin, request.getOrigin().toString())) {
                    request.deny();
                } else if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    request.grant(request.getResources());
                } else {
                    if (audioRequest != null) audioRequest.deny();
                    audioRequest = request;
                    requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO);
                }
            }
        });
        web.setDownloadListener((url, userAgent, disposition, mimeType, length) -> {
            // Downloads are limited to the server's origin.
            if (!ServerAddress.sameOrigin(origin, url)) {
                ui.toast("只能下载本服务的文件");
                return;
            }
            // DownloadManager saves the file to the public Downloads folder under a name guessed
            // from the URL, the Content-Disposition and the MIME type, and notifies when it
            // finishes.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setMimeType(mimeType)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                    URLUtil.guessFileName(url, disposition, mimeType));
            // The download runs outside the WebView, so the WebView's cookies for the URL are
            // copied into the request to keep it in the same session.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) request.addRequestHeader("Cookie", cookie);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
            ui.toast("已开始下载");
        });
        screen.addView(web, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(screen);
        // agentPageOrDefault receives both the origin and the full URL built from the origin and
        // relative.
        web.loadUrl(ServerAddress.agentPageOrDefault(origin, origin + relative));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are ignored, as is a result that arrives after the callback was
        // already answered.
        if (requestCode != PICK_FILE || picker == null) return;
        Uri[] picked = null;
        if (resultCode == RESULT_OK && data != null) {
            // Multiple selections arrive as ClipData, while a single one may come only through
            // getData; a cancelled pick or missing data answers null.
            ClipData clip = data.getClipData();
            if (clip != null) {
                picked = new Uri[clip.getItemCount()];
                for (int index = 0; index < picked.length; index++) picked[index] = clip.getItemAt(index).getUri();
            } else if (data.getData() != null) {
                picked = new Uri[] {data.getData()};
            }
        }
        // Answered once, then cleared so that closeWeb will not answer it again.
        picker.onReceiveValue(picked);
        picker = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Only the microphone request code is handled, and only while a request is being held.
        if (requestCode != RECORD_AUDIO || audioRequest == null) return;
        // One permission was asked for, so results[0] is its answer; an empty results array, as
        // when the dialog is cancelled, counts as a denial.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            audioRequest.grant(audioRequest.getResources());
        } else {
            audioRequest.deny();
        }
        audioRequest = null;
    }

    private void closeWeb() {
        if (web == null) return;
        // Pending chooser and microphone requests are answered before destroy, so the page is not
        // left waiting.
        if (picker != null) picker.onReceiveValue(null);
        picker = null;
        if (audioRequest != null) audioRequest.deny();
        audioRequest = null;
        web.destroy();
        web = null;
    }

    private void leaveWeb() {
        closeWeb();
        // conversations is null when the web flow started from the login screen or after expiry,
        // so a new workspace is built; otherwise the kept workspace is shown again without
        // reloading.
        if (conversations == null) showWorkspace();
        else setContentView(workspace);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves the web view, then lets NativeConversations consume the press, and
        // only after that finishes the activity.
        if (web != null) leaveWeb();
        else if (conversations == null || !conversations.handleBack()) super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The update manager and the conversations are told when the activity gains or loses the
        // foreground.
        updates.onResume();
        if (conversations != null) conversations.visible(true);
    }

    @Override
    protected void onPause() {
        updates.onPause();
        if (conversations != null) conversations.visible(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Closes in order: the conversations and the web view, then the API they used, then the
        // update manager.
        closeConversations();
        closeWeb();
        if (api != null) api.close();
        updates.close();
        super.onDestroy();
    }
}
