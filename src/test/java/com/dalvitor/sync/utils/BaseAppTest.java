/*
 * Tests the single-instance launcher on a free port: the first launch returns true and holds the
 * port, while later launches return false after passing their argument to it. Peer puts each
 * handled message in a queue so the test can wait for it.
 */
package com.dalvitor.sync.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.Options;
import org.junit.jupiter.api.Test;

/**
 * The single-instance mechanism on a free port of its own, apart from the program's.
 */
class BaseAppTest {

    /** Sends its first argument to the running instance, which records it; "fail" makes the handler throw. */
    static class Peer extends BaseApp {
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Exception startFailure;

        @Override
        protected void onStart() throws Exception {
            if (startFailure != null) {
                throw startFailure;
            }
        }

        @Override
        protected void notifyRunningInstance(AppSocket t, String... args) throws IOException {
            // Sends only the first argument, so each later launch in these tests passes exactly
            // one.
            t.sendLine(args[0]);
        }

        @Override
        protected void handlePeerMessage(AppSocket t, String line) {
            if (line.equals("fail")) {
                throw new IllegalStateException(line);
            }
            lines.add(line);
        }
    }

    @Test
    void aMessageWhoseHandlingFailsLeavesLaterLaunchesServed() throws Exception {
        int port = freePort();
        Peer first = new Peer();
        assertTrue(first.launchSingleInstance(port, new Options()));
        try {
            // The running instance throws while handling "fail"; the following "show" must still
            // reach the queue, showing the listener kept serving.
            assertFalse(new Peer().launchSingleInstance(port, new Options(), "fail"));
            assertFalse(new Peer().launchSingleInstance(port, new Options(), "show"));
            // poll returns null after five seconds if the message never arrives, which fails the
            // assertion.
            assertEquals("show", first.lines.poll(5, TimeUnit.SECONDS));
        } finally {
            first.onStop();
        }
    }

    @Test
    void aBindFailureInOnStartIsThrownNotTakenForARunningInstance() throws Exception {
        int port = freePort();
        Peer app = new Peer();
        // BindException is an IOException, so assertThrows accepts it; the launch must throw it
        // rather than return false as if another instance held the port.
        app.startFailure = new BindException("service port in use");
        try {
            assertThrows(IOException.class, () -> app.launchSingleInstance(port, new Options(), "show"));
            assertTrue(app.lines.isEmpty());
        } finally {
            app.onStop();
        }
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system choose a free port; the socket is closed so the launcher
        // can bind that number.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
