/*
 * Runs one visitor through the account life cycle against the test server: registration, a second
 * registration of the same name, a wrong password, a good login, a disconnect caused by another
 * login of the same user, and logout. The test expects the server's codes at the callbacks, 203
 * for the taken name and 202 for the wrong password, and checks the login state of both ChatClient
 * and EMClient.
 */
package com.hyphenate.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatClientTest extends ChatTestBase {

    @Test
    public void registersLogsInAndOutWithTheServersErrors() throws Exception {
        ChatClient client = ChatClient.getInstance();
        Result result = new Result();
        client.register("visitor1", "pw", result);
        assertEquals(0, result.await());
        result = new Result();
        client.register("visitor1", "other", result);
        assertEquals(203, result.await());
        result = new Result();
        client.login("visitor1", "wrong", result);
        assertEquals(202, result.await());
        // A failed login must leave no logged-in state behind.
        assertFalse(client.isLoggedInBefore());

        result = new Result();
        client.login("visitor1", "pw", result);
        assertEquals(0, result.await());
        assertTrue(client.isLoggedInBefore());
        assertEquals("visitor1", client.currentUserName());
        // The client's access token must be the underlying IM client's token.
        assertEquals(EMClient.getInstance().getAccessToken(), client.accessToken());

        final List<Integer> disconnects = new CopyOnWriteArrayList<>();
        client.addConnectionListener(new ChatClient.ConnectionListener() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onDisconnected(int errorCode) {
                disconnects.add(errorCode);
            }
        });
        // Logging the same user in on the server side is expected to disconnect this client with
        // code 206.
        server.im.login("visitor1", "pw");
        waitFor(() -> disconnects.contains(206));

        result = new Result();
        client.logout(false, result);
        assertEquals(0, result.await());
        assertFalse(client.isLoggedInBefore());
        // logout must also log out the underlying IM client.
        assertFalse(EMClient.getInstance().isLoggedInBefore());
    }
}
