/*
 * Shared base for the chat tests under Robolectric. Before each test a fresh server is started and
 * ChatClient is initialised against its url with an app key, tenant 42 and a 16-byte AES key;
 * after each test a logged-in user is logged out and the server is stopped. waitFor polls a
 * condition for up to 20 seconds, and the two callback classes turn the SDK's asynchronous results
 * into blocking waits limited to 30 seconds.
 */
package com.hyphenate.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.hyphenate.helpdesk.callback.Callback;
import com.hyphenate.helpdesk.callback.ValueCallBack;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandinServer;

/** Starts the stand-in server with one service number (agent online) and the SDK against it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatTestBase {
    /**
     * Name of the service number that messages are sent to and received from.
     */
    static final String SERVICE = "kefuchannel";
    StandinServer server;

    @Before
    public void startSdk() throws Exception {
        server = new StandinServer().start();
        server.im.addServiceNumber(SERVICE, true);
        // The kefu server address and the IM server url both point at the same server.
        ChatClient.getInstance().init(RuntimeEnvironment.getApplication(), new ChatClient.Options()
                .setAppKey("org#app").setTenantId("42").setKefuServerAddress(server.url())
                .setImServerUrl(server.url()).setAesKey("0123456789abcdef"));
    }

    @After
    public void stopSdk() throws Exception {
        // Logging out while the server is still up lets the logout complete; the wait blocks until
        // it has.
        if (ChatClient.getInstance().isLoggedInBefore()) {
            Result result = new Result();
            ChatClient.getInstance().logout(false, result);
            result.await();
        }
        server.stop();
    }

    /** Registers and logs in a new visitor; returns its name. */
    String loginNewVisitor() throws Exception {
        // An 8-character random suffix gives each test a fresh visitor name.
        String name = "v" + UUID.randomUUID().toString().substring(0, 8);
        Result result = new Result();
        ChatClient.getInstance().register(name, "pw", result);
        assertEquals(0, result.await());
        result = new Result();
        ChatClient.getInstance().login(name, "pw", result);
        assertEquals(0, result.await());
        return name;
    }

    /**
     * Polls every 20 ms and fails the test once 20 seconds have passed.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** A value callback to wait on. */
    static class ValueResult<T> implements ValueCallBack<T> {
        /**
         * Counted down once by whichever callback fires; the volatile fields let the waiting
         * thread see what the callback stored.
         */
        final CountDownLatch done = new CountDownLatch(1);
        volatile T value;
        volatile int code;

        @Override
        public void onSuccess(T value) {
            this.value = value;
            done.countDown();
        }

        @Override
        public void onError(int code, String error) {
            this.code = code;
            done.countDown();
        }

        /** The value; null after an error (its code in {@link #code}). */
        T await() throws InterruptedException {
            // Fails the test when no callback arrives within 30 seconds.
            if (!done.await(30, TimeUnit.SECONDS)) {
                fail("no result");
            }
            return value;
        }
    }

    /** A callback to wait on: 0 on success, else the error code. */
    static class Result implements Callback {
        final CountDownLatch done = new CountDownLatch(1);
        volatile int code;
        volatile String error;

        @Override
        public void onSuccess() {
            done.countDown();
        }

        @Override
        public void onError(int code, String error) {
            this.code = code;
            this.error = error;
            done.countDown();
        }

        @Override
        public void onProgress(int progress, String status) {
        }

        /**
         * code stays 0 until onError sets it, which is why 0 is read as success.
         */
        int await() throws InterruptedException {
            if (!done.await(30, TimeUnit.SECONDS)) {
                fail("no result");
            }
            return code;
        }
    }
}
