/*
 * Checks that logging in reports the SDK to the server once per user name. A second login of the
 * same user sends nothing, and the next visitor's report still arrives although the server fails
 * one report.
 */
package com.hyphenate.chat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SdkReportTest extends ChatTestBase {

    @Test
    public void theSdkIsReportedOncePerUserAndRetriedAfterAFailure() throws Exception {
        String first = loginNewVisitor();
        waitFor(() -> server.kefu.reports().size() == 1);
        assertEquals(first, server.kefu.reports().get(0).getString("visitorUserName"));
        assertEquals("org#app", server.kefu.reports().get(0).getString("appKey"));
        Result result = new Result();
        ChatClient.getInstance().logout(false, result);
        result.await();
        result = new Result();
        ChatClient.getInstance().login(first, "pw", result);
        assertEquals(0, result.await());
        // The sleep gives a duplicate report time to arrive before the count is checked.
        Thread.sleep(500);
        assertEquals(1, server.kefu.reports().size());

        server.kefu.failReports(1);
        String second = loginNewVisitor();
        waitFor(() -> server.kefu.reports().size() == 2);
        assertEquals(second, server.kefu.reports().get(1).getString("visitorUserName"));
    }
}
