/*
 * Drives the signed-in inbox against the stub server, covering filter counts and their lists, the
 * supervisor's team view, paging, search, switching project and when the new-message tone plays.
 * Every test signs in before it touches the UI. Results arrive asynchronously, so each absence
 * check comes only after a waitFor or waitUntil has seen the expected new content.
 */
package com.pelsalio.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

/** The inbox, search, switching project and the new-message beep. */
public class InboxTest extends AppTest {
    @Test
    public void filtersShowCountsAndTheirConversations() {
        signIn("alice");
        // The counts come from the stub's seeded data: two waiting conversations, and one that is
        // alice's own.
        assertNotNull(waitFor("待接待，2个会话，已选择"));
        assertNotNull(find("我的，1个会话"));
        click("自动");
        assertNotNull(waitFor("李华"));
        // Absence is checked only after the expected row has appeared, so a list that has not
        // refreshed yet cannot pass.
        assertNull(find("王小明"));
        click("已结束");
        assertNotNull(waitFor("赵敏"));
        click("客服列表与转接");
        waitFor("艾丽（我）");
        // A plain agent must not get the team-wide entry that the supervisor test below opens.
        assertNull(find("项目全部会话"));
    }

    @Test
    public void supervisorSeesTheTeamInbox() {
        signIn("lead");
        click("客服列表与转接");
        click("项目全部会话");
        assertNotNull(waitFor("返回待接待"));
        // The team rows load after the back button shows, so the test waits for a row naming an
        // assignee before it checks the others.
        waitUntil(() -> hasRow("接待：鲍勃"));
        assertTrue(hasRow("接待：未分配") && hasRow("赵敏"));
        click("返回待接待");
        assertNotNull(waitFor("待接待，2个会话，已选择"));
    }

    @Test
    public void pagesBy200() {
        // The 205 added visitors plus the two seeded waiting conversations give 207, which is more
        // than one 200-row page.
        for (int index = 0; index < 205; index++) stub.visitorSays("north", "访客" + index, "你好");
        signIn("alice");
        assertNotNull(waitFor("待接待，207个会话，已选择"));
        clickRow("加载下一页");
        assertNotNull(waitFor("上一页"));
        // Page two holds 207 − 200 = 7 rows. The seeded conversation lands there, while the last
        // added visitor stays on page one.
        waitUntil(() -> hasRow("王小明"));
        assertFalse(hasRow("访客204"));
        assertFalse(hasRow("加载下一页"));
        click("上一页");
        waitUntil(() -> hasRow("访客204"));
        assertTrue(hasRow("加载下一页"));
        assertNull(find("上一页"));
    }

    @Test
    public void searchMatchesNamesAndMessages() {
        signIn("alice");
        waitFor("王小明");
        click("搜索会话");
        type("搜索客户或消息", "发票");
        // Time is advanced after typing and before the list is checked.
        later(300);
        waitUntil(() -> find("王小明") == null);
        assertNotNull(find("孙丽"));
        type("搜索客户或消息", "没有这个人");
        later(300);
        assertNotNull(waitFor("没有找到相关会话"));
        click("取消");
        assertNotNull(waitFor("王小明"));
    }

    @Test
    public void switchingProjectLoadsItsInbox() {
        signIn("alice");
        waitFor("王小明");
        click("切换项目");
        click("南区门店");
        assertNotNull(waitFor("周杰"));
        assertNull(find("王小明"));
        assertNotNull(find("南区门店"));
    }

    @Test
    public void beepsOnlyWhenTheSoundCursorRises() {
        signIn("alice");
        waitFor("王小明");
        later(6000);
        // Letting time pass with no new visitor message must play no tone.
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
        stub.visitorSays("north", "王小明", "在吗？");
        later(6000);
        waitUntil(() -> ShadowToneGenerator.getPlayedTones().size() == 1);
        // Turning the sound preference off directly in shared preferences must stop the next beep,
        // even though the new message still shows.
        RuntimeEnvironment.getApplication().getSharedPreferences("moyu-native-preferences", Context.MODE_PRIVATE)
            .edit().putBoolean("sound", false).commit();
        stub.visitorSays("north", "孙丽", "还在吗？");
        later(6000);
        waitFor("还在吗？");
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }
}
