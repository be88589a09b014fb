/*
 * Opens alice's conversation c4 and edits its customer profile: tags, the internal note and quick
 * replies. Each change is checked on the stub's stored conversation (tag revision, tag list or
 * last message), not only on screen. Saves are asynchronous, so the stub is polled with waitUntil
 * before its values are compared.
 */
package com.pelsalio.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The customer profile (tags and internal note) and quick replies. */
public class ProfileTest extends AppTest {
    /**
     * Id of the stub conversation that openAlices opens; the quick-reply URL is also expected to
     * carry it as nativeConversation.
     */
    private static final String ALICES = "c4";

    /**
     * Every test starts here, so all of them work on the same conversation.
     */
    private void openAlices() {
        signIn("alice");
        click("我的");
        clickRow("张伟");
        waitFor("查看客户资料");
    }

    @Test
    public void tagsAreAddedRemovedLimitedAndSaved() throws Exception {
        openAlices();
        click("查看客户资料");
        click("客户标签");
        type("输入自定义标签（最多20字）", "老客户");
        click("添加标签");
        click("＋ 新咨询");
        click("＋ 待回访");
        // Clicking an added tag removes it. Of the three tags added, the custom one and 新咨询
        // remain, which gives 2 of the limit of 8.
        click("待回访\n点击移除");
        assertNotNull(waitFor("保存标签（2/8）"));
        click("保存标签（2/8）");
        // The save is confirmed by the stub's tags_revision reaching 2.
        waitUntil(() -> stub.conversation(ALICES).optInt("tags_revision") == 2);
        assertEquals(new JSONArray().put("老客户").put("新咨询").toString(), stub.conversation(ALICES).getString("internal_tags"));
        assertNotNull(waitFor("老客户、新咨询"));
        click("客户标签");
        // Six more presets bring the count from 2 to the limit of 8. Presets left over are then
        // disabled, and a ninth custom tag only raises a toast.
        for (String tag : new String[] {"已加微信", "已电话联系", "联系不上", "已报价", "等待资料", "待确认"}) click("＋ " + tag);
        assertFalse(waitFor("＋ 有意向").isEnabled());
        type("输入自定义标签（最多20字）", "第九个");
        click("添加标签");
        assertEquals("最多8个标签", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void staleTagRevisionShowsTheConflict() throws Exception {
        openAlices();
        click("查看客户资料");
        click("客户标签");
        // Another account saves first with revision 1. The app's later save therefore carries a
        // stale revision and is refused, and the other account's tag stays.
        asAgent("lead", "/api/conversations", new JSONObject().put("id", ALICES).put("action", "tags")
            .put("tags", new JSONArray().put("主管标记")).put("revision", 1));
        click("＋ 已成交");
        click("保存标签（1/8）");
        assertNotNull(waitFor("标签已被他人修改，请刷新后重试"));
        assertEquals("[\"主管标记\"]", stub.conversation(ALICES).getString("internal_tags"));
    }

    @Test
    public void internalNoteIsSavedOnce() throws Exception {
        openAlices();
        click("更多会话操作");
        click("内部备注");
        // The note is typed with spaces around it; the stored body must be trimmed.
        type("记录客户需求与已处理事项，仅内部可见…", " 客户要求周五前退款 ");
        click("保存备注");
        assertNotNull(waitFor("会话操作"));
        JSONArray messages = stub.conversation(ALICES).getJSONArray("messages");
        JSONObject last = messages.getJSONObject(messages.length() - 1);
        assertEquals("note", last.getString("direction"));
        assertEquals("客户要求周五前退款", last.getString("body"));
        // Reopening the note editor shows it empty, not holding the saved text.
        click("内部备注");
        assertEquals("", ((EditText) waitFor("记录客户需求与已处理事项，仅内部可见…")).getText().toString());
    }

    @Test
    public void quickRepliesFillTheComposerOrOpenTheWebFlow() {
        openAlices();
        click("更多聊天功能");
        click("快捷回复");
        assertNotNull(waitFor("我的话术"));
        click("营业时间");
        EditText composer = (EditText) waitFor("输入消息");
        assertEquals("每天 9:00 至 21:00 营业。", composer.getText().toString());
        click("更多聊天功能");
        click("快捷回复");
        // This entry does not fill the composer. It leads through the preview and consent steps to
        // the agent web page with nativeMedia=quick.
        click("价目表");
        click("打开预览");
        click("开启并继续");
        String url = shadowOf(web()).getLastLoadedUrl();
        assertTrue(url, url.startsWith(ADDRESS + "/agent?site=north&chatSite=north&nativeConversation=c4&nativeMedia=quick"));
    }
}
