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

/** Jobs 1 (connect), 2 (native sign-in), 3 (web sign-in) and 14 (session expiry). */
public class SignInTest extends AppTest {
    @Test
    public void connectRejectsABadAddressAndSavesAGoodOne() {
        launch();
        type("https://support.example", "http://support.example/agent");
        click("连接");
        assertNotNull(find("请输入有效 HTTPS 服务域名，不含路径、账号或查询参数。"));
        assertNull(find("手机号或客服号码"));
        assertNull(preference("server"));
        type("https://support.example", " https://Support.Example:443 ");
        click("连接");
        assertNotNull(waitFor("手机号或客服号码"));
        assertEquals(ADDRESS, preference("server"));
    }

    @Test
    public void nativeSignInChecksFieldsThenTheServer() {
        launch();
        type("https://support.example", ADDRESS);
        click("连接");
        click("登录");
        EditText account = (EditText) find("手机号或客服号码");
        assertEquals("请输入客服号码", String.valueOf(account.getError()));
        assertNotNull(find("登录"));
        type("手机号或客服号码", "alice");
        type("请输入密码", "wrong");
        click("登录");
        assertNotNull(waitFor("账号或密码错误"));
        assertEquals("", ((EditText) find("请输入密码")).getText().toString());
        assertTrue(find("登录").isEnabled());
        type("请输入密码", "alice-pass");
        click("登录");
        assertNotNull(waitFor("待接待"));
        assertNotNull(waitFor("王小明"));
    }

    @Test
    public void alternateSignInOpensTheWebLoginPage() {
        launch();
        type("https://support.example", ADDRESS);
        click("连接");
        click("使用邮箱或用户名登录");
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
        click("自动");
        assertNotNull(waitFor("登录已过期，请重新登录。"));
        assertNotNull(find("手机号或客服号码"));
        assertNull(find("王小明"));
    }
}
