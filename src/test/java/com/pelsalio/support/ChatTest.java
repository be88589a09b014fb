/*
 * Drives single conversations end to end through AppTest. Each scenario signs in as an agent and
 * opens a customer's row under a filter. It then acts in the detail view and checks both the
 * screen and the conversation stored in SupportStub. Checks on the stub run inside waitUntil or
 * after updated(), because the app's requests finish on other threads.
 */
package com.pelsalio.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Opening a conversation, claiming it, replying, and status and AI changes. */
public class ChatTest extends AppTest {
    /**
     * Conversation ids in SupportStub's data, used to read their stored state.
     */
    private static final String ALICES = "c4", BOBS = "c5", WAITING = "c1";

    /**
     * The detail view counts as open once its customer-profile button is shown.
     */
    private void open(String filter, String customer) {
        click(filter);
        clickRow(customer);
        waitFor("查看客户资料");
    }

    @Test
    public void openingShowsHistoryOlderMessagesPresenceAndSendsTheReadReceipt() throws Exception {
        signIn("alice");
        open("我的", "张伟");
        assertNotNull(waitFor("访客离线"));
        // The header with the project switcher is hidden while a detail is open.
        assertNull(find("切换项目"));
        // The first load shows only the latest page of history, plus a row for loading earlier
        // messages.
        waitUntil(() -> hasRow("我想退货") && hasRow("加载更早消息"));
        assertFalse(hasRow("第2条咨询"));
        // Opening the conversation brings its unread count on the server to zero.
        waitUntil(() -> stub.conversation(ALICES).optInt("unread") == 0);
        stub.visitorPresence(ALICES, true, true);
        // Six seconds of looper time pass before the new presence and typing state are expected on
        // screen.
        later(6000);
        assertNotNull(waitFor("访客在线"));
        assertNotNull(waitFor("访客正在输入…"));
        clickRow("加载更早消息");
        waitUntil(() -> hasRow("第1条咨询"));
        // Once the older page has loaded, the load row is gone.
        assertFalse(hasRow("加载更早消息"));
        click("返回会话列表");
        assertNotNull(waitFor("切换项目"));
    }

    @Test
    public void claimingAsksToGoOnlineThenTakesTheConversation() throws Exception {
        signIn("alice");
        open("待接待", "王小明");
        assertNotNull(find("等待接待"));
        click("接待该会话");
        assertNotNull(waitFor("开启接待？"));
        // The conversation is still unassigned while the go-online dialog is up; confirming sets
        // alice's reception in north to online and claims the conversation.
        assertEquals("", stub.conversation(WAITING).getString("assignee"));
        click("开启并继续");
        waitUntil(() -> "alice".equals(stub.conversation(WAITING).optString("assignee")));
        assertEquals("online", stub.reception("north", "alice"));
        assertTrue(waitFor("输入消息").isEnabled());
        click("返回会话列表");
        // Found through the filter's description, which now counts two conversations.
        assertNotNull(waitFor("我的，2个会话，已选择"));
    }

    @Test
    public void claimingAnAlreadyTakenConversationShowsTheConflict() throws Exception {
        signIn("bob");
        open("待接待", "王小明");
        // Another agent claims the conversation first, expecting it to be unassigned, so bob's
        // claim meets a conversation that is already taken.
        asAgent("lead", "/api/conversations", new JSONObject().put("id", WAITING).put("action", "assign")
            .put("assignee", "lead").put("expectedAssignee", ""));
        click("接待该会话");
        assertNotNull(waitFor("会话已被其他客服接待"));
        assertEquals("lead", stub.conversation(WAITING).getString("assignee"));
    }

    @Test
    public void replyKeepsTheDraftUntilConfirmedAndSendsOnce() throws Exception {
        signIn("bob");
        open("我的", "陈静");
        // The padded draft survives leaving and reopening the conversation with its spaces intact,
        // while the stored message body is trimmed.
        type("输入消息", "  报价单已发您邮箱  ");
        click("返回会话列表");
        open("我的", "陈静");
        EditText composer = (EditText) waitFor("输入消息");
        waitUntil(() -> composer.getText().toString().equals("  报价单已发您邮箱  "));
        click("发送消息");
        waitUntil(() -> composer.getText().length() == 0);
        JSONArray messages = stub.conversation(BOBS).getJSONArray("messages");
        int sent = 0;
        for (int index = 0; index < messages.length(); index++) {
            JSONObject message = messages.getJSONObject(index);
            if (message.getString("body").equals("报价单已发您邮箱") && message.getString("direction").equals("outbound")) sent++;
        }
        // Exactly one outbound copy shows that the message was sent only once.
        assertEquals(1, sent);
        waitUntil(() -> hasRow("报价单已发您邮箱"));
    }

    /** Waits for the app's own confirmation of a conversation update and the reloads after it. */
    private void updated() {
        // Resetting the toast makes the next call wait for a new confirmation.
        waitUntil(() -> "会话已更新".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        quiet();
    }

    @Test
    public void statusMovesThroughPendingEndAndReopenAndAiTakesOver() throws Exception {
        signIn("bob");
        open("我的", "陈静");
        click("更多会话操作");
        click("标记处理中");
        updated();
        assertEquals("pending", stub.conversation(BOBS).getString("status"));
        click("更多会话操作");
        // The same label is clicked twice: first as the menu item, then as the dialog's confirm
        // button. The status stays pending until the confirm button is pressed.
        click("结束会话");
        assertNotNull(waitFor("结束这段会话？"));
        assertEquals("pending", stub.conversation(BOBS).getString("status"));
        click("结束会话");
        updated();
        assertEquals("closed", stub.conversation(BOBS).getString("status"));
        assertNotNull(waitFor("会话已结束"));
        // A closed conversation leaves no enabled composer.
        assertFalse(find("输入消息") != null && find("输入消息").isEnabled());
        click("重新打开");
        updated();
        assertEquals("open", stub.conversation(BOBS).getString("status"));
        click("更多会话操作");
        click("交回 AI 接待");
        updated();
        assertTrue(stub.conversation(BOBS).getBoolean("ai_active"));
        // Handing the conversation back to AI also clears its assignee.
        assertEquals("", stub.conversation(BOBS).getString("assignee"));
        assertNotNull(waitFor("AI 接待中，认领后可回复"));
        click("更多会话操作");
        click("暂停自动接待");
        updated();
        assertFalse(stub.conversation(BOBS).getBoolean("ai_active"));
    }
}
