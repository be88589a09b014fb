/*
 * Base for Robolectric tests that drive MainActivity through its screens while a SupportStub
 * answers its HTTPS calls. Each test starts the stub, then launches the app or signs in, and finds
 * views by their text, hint or content description across every window, searching newer windows
 * first. NativeApi answers on other threads, so every wait advances the main looper one frame at a
 * time and also sleeps real time; quiet() also inspects the API's executor. asAgent and post act
 * as a second agent over their own HTTPS connections.
 */
package com.pelsalio.support;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.okhttp.HttpsHandler;
import com.pelsalio.stub.SupportStub;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Drives MainActivity as a user would, against the running stand-in service. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Server origin typed into the address field; post also builds its URLs from it.
     */
    protected static final String ADDRESS = "https://support.example";
    /** NativeLoginView's account hint, password hint and sign-in button, as that file writes them. */
    protected static final String ACCOUNT_HINT = "\u624b\u673a\u53f7\u6216\u5ba2\u670d\u53f7\u7801";
    protected static final String PASSWORD_HINT = "\u8bf7\u8f93\u5165\u5bc6\u7801";
    protected static final String SIGN_IN = "\u767b\u5f55";
    /** Each polling round lets one display frame pass, so layout runs as on a device. */
    private static final Duration FRAME = Duration.ofMillis(17);
    protected SupportStub stub;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /**
     * URL.setURLStreamHandlerFactory can be set only once per JVM, so this static flag stops later
     * tests in the same JVM from calling it again.
     */
    private static boolean androidHttps;

    /**
     * HTTPS goes through Android's own handler from android-all, as on a device: the JVM's
     * HttpURLConnection drops the body of a 401 that answers a fixed-length POST.
     */
    @Before
    public void startService() throws Exception {
        if (!androidHttps) {
            androidHttps = true;
            // Returning null for other protocols leaves them to the default handlers.
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new HttpsHandler() : null);
        }
        stub = SupportStub.start();
    }

    @After
    public void closeActivity() {
        // Driving the lifecycle through destroy lets onDestroy close the API, the web view and the
        // conversations between tests.
        if (controller != null) controller.pause().stop().destroy();
    }

    protected MainActivity launch() {
        // setup runs create, start and resume, and makes the activity visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Connects, signs in as the agent and waits for the first project's inbox. */
    protected MainActivity signIn(String account) {
        launch();
        type("https://support.example", ADDRESS);
        click("连接");
        type(ACCOUNT_HINT, account);
        // The password is account + "-pass", matching asAgent.
        type(PASSWORD_HINT, account + "-pass");
        click(SIGN_IN);
        // Sign-in counts as done once the project name and a conversation-count label appear.
        waitFor("北区门店");
        waitFor("个会话");
        return activity;
    }

    protected void settle() {
        // Five frames of looper time, each followed by 5 ms of real time in which background
        // threads can post their results.
        for (int round = 0; round < 5; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(FRAME);
            sleep(5);
        }
    }

    protected void later(long millis) {
        // Jumps the looper clock forward by millis so that scheduled work falls due, then settles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    protected void waitUntil(BooleanSupplier condition) {
        // Up to 1000 rounds of one frame plus a 10 ms sleep: at least 10 s of real time and 17 s
        // of looper time before the wait fails.
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(FRAME);
            if (condition.getAsBoolean()) return;
            sleep(10);
        }
        StringBuilder dump = new StringBuilder();
        // On failure, every window's view tree is listed to show what was on screen.
        for (View root : roots()) dump(root, dump, "");
        fail("timed out; on screen:\n" + dump);
    }

    /** Waits until every request the app's NativeApi has started is answered and handled. */
    protected void quiet() {
        waitUntil(() -> {
            try {
                // Reflection reaches MainActivity.api and NativeApi.executor by name, so renaming
                // either field breaks this helper.
                Field api = MainActivity.class.getDeclaredField("api");
                api.setAccessible(true);
                Field executor = NativeApi.class.getDeclaredField("executor");
                executor.setAccessible(true);
                ThreadPoolExecutor pool = (ThreadPoolExecutor) executor.get(api.get(activity));
                // Quiet means no task is running and nothing is queued.
                return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
            } catch (ReflectiveOperationException error) {
                throw new AssertionError(error);
            }
        });
        // Settling afterwards runs the main-thread callbacks that those requests posted.
        settle();
    }

    /** Waits until a shown view reads or is described by the text, then returns it. */
    protected View waitFor(String text) {
        // A one-slot array, because the lambda cannot assign to a local variable.
        View[] found = new View[1];
        waitUntil(() -> (found[0] = find(text)) != null);
        return found[0];
    }

    /** An exact text first, else one that contains it. */
    protected View find(String text) {
        // The exact pass over all windows runs before the contains pass, so an exact match in an
        // older window beats a partial match in a newer one.
        for (boolean exact : new boolean[] {true, false}) {
            for (View root : roots()) {
                View found = find(root, text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View find(View view, String text, boolean exact) {
        // Roots that are not shown are skipped.
        return view.isShown() ? reads(view, text, exact) : null;
    }

    private static View reads(View view, String text, boolean exact) {
        // A view that is not VISIBLE hides its whole subtree; the search runs depth-first in child
        // order.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (own(view, text, exact)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                View found = reads(group.getChildAt(index), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Whether the view's own text, an empty field's hint or its description reads the text. */
    private static boolean own(View view, String text, boolean exact) {
        String shown = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        if (shown != null && (exact ? shown.equals(text) : shown.contains(text))) return true;
        // A field matches its hint only exactly, whatever text the field holds.
        if (view instanceof EditText && text.equals(String.valueOf(((EditText) view).getHint()))) return true;
        String description = String.valueOf(view.getContentDescription());
        return exact ? description.equals(text) : description.contains(text);
    }

    /** Window roots, newest (dialogs and sheets) first. */
    protected static List<View> roots() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        List<View> result = new ArrayList<>();
        // Inserting at index 0 reverses the order in which WindowManagerGlobal lists the roots.
        for (String name : windows.getViewRootNames()) result.add(0, windows.getRootView(name));
        return result;
    }

    /** Clicks the first shown control that reads the text or holds a view that does. */
    protected void click(String text) {
        View[] target = new View[1];
        waitUntil(() -> (target[0] = control(text)) != null);
        // Clicking a disabled control fails the test instead of silently doing nothing.
        assertTrue(text + " is disabled", target[0].isEnabled());
        target[0].performClick();
        settle();
    }

    protected View control(String text) {
        for (boolean exact : new boolean[] {true, false}) {
            for (View root : roots()) {
                List<View> shown = new ArrayList<>();
                // Collects every shown view in preorder. For each matching view, the nearest
                // clickable ancestor is the control, and a match with no clickable ancestor is
                // passed over.
                collect(root, View.class, shown);
                for (View view : shown) {
                    if (!own(view, text, exact)) continue;
                    while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
                    if (view.isClickable()) return view;
                }
            }
        }
        return null;
    }

    protected void type(String hint, String value) {
        // The hint must belong to an EditText; any other match throws ClassCastException.
        EditText field = (EditText) waitFor(hint);
        field.setText(value);
        settle();
    }

    protected WebView web() {
        // Waits for a WebView to appear and returns the first one found.
        waitUntil(() -> !views(WebView.class).isEmpty());
        return views(WebView.class).get(0);
    }

    /** Shown views of a type, in every window. */
    protected static <T extends View> List<T> views(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (View root : roots()) collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // A view that is not shown prunes its subtree.
        if (!view.isShown()) return;
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) collect(((ViewGroup) view).getChildAt(index), type, found);
        }
    }

    /** Clicks the row of a shown list whose view reads the text. */
    protected void clickRow(String text) {
        waitUntil(() -> row(text) != null);
        Object[] found = row(text);
        ListView list = (ListView) found[0];
        int position = (Integer) found[1];
        // getView with a null convertView builds a fresh row, so rows that are off screen or not
        // yet laid out can still be clicked; a click on this row runs the listeners that getView
        // attached.
        View item = list.getAdapter().getView(position, null, list);
        View target = reads(item, text, false);
        while (target != item && !target.isClickable()) target = (View) target.getParent();
        if (target.isClickable()) target.performClick();
        else list.performItemClick(item, position, position);
        settle();
    }

    /** Whether a shown list holds a row reading the text, laid out or not. */
    protected boolean hasRow(String text) {
        // Settles first, so recent adapter changes are counted.
        settle();
        return row(text) != null;
    }

    /**
     * Returns the ListView and the row position as a pair, or null when no row matches.
     */
    private Object[] row(String text) {
        for (ListView list : views(ListView.class)) {
            Adapter adapter = list.getAdapter();
            for (int position = 0; position < adapter.getCount(); position++) {
                if (reads(adapter.getView(position, null, list), text, false) != null) return new Object[] {list, position};
            }
        }
        return null;
    }

    private static void dump(View view, StringBuilder out, String indent) {
        out.append(indent).append(view.getClass().getSimpleName()).append(view.isShown() ? "" : " (hidden)");
        if (view instanceof TextView) out.append(" '").append(((TextView) view).getText()).append("'");
        if (view.getContentDescription() != null) out.append(" [").append(view.getContentDescription()).append("]");
        out.append('\n');
        // Each nesting level adds two spaces of indent.
        if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) dump(((ViewGroup) view).getChildAt(index), out, indent + "  ");
    }

    /** Another agent signs in on its own session and, unless path is null, posts the body there. */
    protected static int asAgent(String account, String path, JSONObject body) throws Exception {
        // Sent with an empty cookie, so this login is separate from the app's own session.
        HttpsURLConnection login = post("/api/login", "",
            new JSONObject().put("account", account).put("password", account + "-pass"));
        // A login that fails, or a null path, returns the login's status code.
        if (login.getResponseCode() != 200 || path == null) return login.getResponseCode();
        // Only the first name=value pair of Set-Cookie, up to the first semicolon, is sent back.
        return post(path, login.getHeaderField("Set-Cookie").split(";")[0], body).getResponseCode();
    }

    private static HttpsURLConnection post(String path, String cookie, JSONObject body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(ADDRESS + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Cookie", cookie);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // The body is written as UTF-8 JSON; the caller's getResponseCode completes the
            // exchange.
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException error) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    protected static String preference(String name) {
        // Uses the same file name as MainActivity.PREFERENCES; 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("moyu-native-preferences", 0).getString(name, null);
    }
}
