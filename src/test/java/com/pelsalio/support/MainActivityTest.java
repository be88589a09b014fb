/*
 * Smoke test: signing in as alice lands on the waiting inbox, which shows seeded customers and the
 * current project name.
 */
package com.pelsalio.support;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class MainActivityTest extends AppTest {
    @Test
    public void startSignsInAndShowsTheWaitingInbox() {
        signIn("alice");
        assertNotNull(waitFor("王小明"));
        assertNotNull(find("孙丽"));
        assertNotNull(find("北区门店"));
    }
}
