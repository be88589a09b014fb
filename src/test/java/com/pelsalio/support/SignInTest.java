/*
 * Covers the way from the first screen to an inbox: validating and saving the server address, the
 * native account form, the web login alternative and what happens when the session is lost.
 * ADDRESS, ACCOUNT_HINT, PASSWORD_HINT and SIGN_IN are inherited from AppTest, and the field hints
 * double as the keys that type and find look up.
 */
package com.pelsalio.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;

import com.pelsalio.stub.SupportStub;

import org.junit.Test;

/** Connecting, native sign-in, web sign-in and session expiry. */
public class SignInTest extends AppTest {
    @Test
    public void connectRejectsABadAddressAndSavesAGoodOne() {
        launch();
        // A plain-HTTP address with a path must be refused without leaving the address screen and
        // without saving anything.
        type("https://support.example", "http://support.example/agent");
        click("连接");
        assertNotNull(find("请输入有效 HTTPS 服务域名，不含路径、账号或查询参数。"));
        assertNull(find(ACCOUNT_HINT));
        assertNull(preference("server"));
        // The accepted address is stored in its normalized form.
        type("https://support.example", " https://Support.Example:443 ");
        click("连接");
        assertNotNull(waitFor(ACCOUNT_HINT));
        assertEquals(ADDRESS, preference("server"));
    }

    @Test
    public void nativeSignInChecksFieldsThenTheServer() {
        launch();
        type("https://support.example", ADDRESS);
        click("连接");
        // Submitting empty fields sets an error on the account field and keeps the form showing.
        click(SIGN_IN);
        EditText account = (EditText) find(ACCOUNT_HINT);
        assertEquals("\u8bf7\u8f93\u5165\u5ba2\u670d\u53f7\u7801", String.valueOf(account.getError()));
        assertNotNull(find(SIGN_IN));
        type(ACCOUNT_HINT, "alice");
        type(PASSWORD_HINT, "wrong");
        click(SIGN_IN);
        assertNotNull(waitFor("账号或密码错误"));
        // A wrong password clears the password field and re-enables the button for another try.
        assertEquals("", ((EditText) find(PASSWORD_HINT)).getText().toString());
        assertTrue(find(SIGN_IN).isEnabled());
        type(PASSWORD_HINT, "alice-pass");
        click(SIGN_IN);
        assertNotNull(waitFor("待接待"));
        assertNotNull(waitFor("王小明"));
    }

    @Test
    public void alternateSignInOpensTheWebLoginPage() {
        launch();
        type("https://support.example", ADDRESS);
        click("连接");
        // The alternative sign-in opens /login in the web view, with JavaScript and DOM storage
        // enabled.
        click("\u4f7f\u7528\u90ae\u7bb1\u6216\u7528\u6237\u540d\u767b\u5f55");
        WebView web = web();
        assertEquals(ADDRESS + "/login", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
    }

    @Test
    public void expiredSessionReturnsToLoginWithItsMessage() throws Exception {
        signIn("alice");
        waitFor("王小明");
        stub = SupportStub.start(); // seeding anew drops every session
        // Clicking a filter forces a request. Its refusal must send the user back to the account
        // form with the expiry message and clear the inbox.
        click("自动");
        assertNotNull(waitFor("登录已过期，请重新登录。"));
        assertNotNull(find(ACCOUNT_HINT));
        assertNull(find("王小明"));
    }
}
