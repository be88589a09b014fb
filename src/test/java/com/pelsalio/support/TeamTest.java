/*
 * Exercises transfers of bob's conversation c5, both from the UI and through asAgent calls that
 * act as another account directly against the stub. Outcomes are read back from the stub: the
 * pending transfer count, the conversation's assignee and the project's manager list. The app
 * updates these asynchronously, so each one is waited on with waitUntil.
 */
package com.pelsalio.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import org.json.JSONObject;
import org.junit.Test;

/** Team and transfers (request, cancel, accept, reject, direct dispatch, delegation). */
public class TeamTest extends AppTest {
    private static final String BOBS = "c5";

    /**
     * Builds the body of a transfer request for c5. direct is false, so the target has to accept
     * the transfer.
     */
    private static JSONObject request(String target) throws Exception {
        return new JSONObject().put("action", "request").put("conversation", BOBS).put("target", target)
            .put("note", "请帮忙跟进发票").put("direct", false);
    }

    @Test
    public void ownerRequestsATransferAndCancelsIt() throws Exception {
        // alice acts once through asAgent before bob signs in. The dialog then lets bob pick her,
        // while the entry for an offline agent stays disabled.
        asAgent("alice", null, null);
        signIn("bob");
        click("我的");
        clickRow("陈静");
        click("更多会话操作");
        click("转接客服");
        assertFalse(control("客服离线").isEnabled());
        click("艾丽");
        type("交接备注（仅内部可见）", "客户要发票");
        // A plain owner is not offered the supervisor's direct-dispatch option.
        assertNull(find("主管直接转派，无需对方确认"));
        click("确认转接");
        waitUntil(() -> stub.pendingTransfers() == 1);
        // A requested transfer leaves the conversation with bob until it is accepted.
        assertEquals("bob", stub.conversation(BOBS).getString("assignee"));
        assertNotNull(waitFor("等待 艾丽 接收"));
        click("取消转接");
        waitUntil(() -> stub.pendingTransfers() == 0);
    }

    @Test
    public void targetRejectsThenAcceptsAfterGoingOnline() throws Exception {
        signIn("alice");
        assertEquals(200, asAgent("bob", "/api/chat-transfers", request("alice")));
        // Time is advanced before the banner for the pending transfer is expected.
        later(6000);
        click("有 1 个转接等待接收");
        assertNotNull(waitFor("鲍勃 请求转接「陈静」\n请帮忙跟进发票"));
        click("暂不接收");
        waitUntil(() -> stub.pendingTransfers() == 0);
        // Rejecting clears the request and keeps bob as assignee, and a second request is then
        // made and accepted.
        assertEquals("bob", stub.conversation(BOBS).getString("assignee"));
        assertEquals(200, asAgent("bob", "/api/chat-transfers", request("alice")));
        later(6000);
        click("有 1 个转接等待接收");
        click("接受转接");
        click("开启并继续");
        // Accepting goes through the consent prompt before the stub records alice as the assignee.
        waitUntil(() -> "alice".equals(stub.conversation(BOBS).optString("assignee")));
        assertEquals(0, stub.pendingTransfers());
    }

    @Test
    public void supervisorDispatchesDirectlyAndDelegates() throws Exception {
        asAgent("alice", null, null);
        signIn("lead");
        click("客服列表与转接");
        click("项目全部会话");
        clickRow("陈静");
        click("更多会话操作");
        click("转接客服");
        click("艾丽");
        click("主管直接转派，无需对方确认");
        click("确认转接");
        // With direct dispatch the assignee changes at once and no pending transfer is left.
        waitUntil(() -> "alice".equals(stub.conversation(BOBS).optString("assignee")));
        assertEquals(0, stub.pendingTransfers());
        click("返回会话列表");
        click("客服列表与转接");
        click("主管转派权限");
        click("允许 鲍勃 直接转派");
        // Granting bob dispatch rights adds him to north's managers, and reopening the dialog
        // shows the box still checked.
        waitUntil(() -> stub.managers("north").contains("bob"));
        click("主管转派权限");
        assertTrue(((CheckBox) waitFor("允许 鲍勃 直接转派")).isChecked());
    }
}
