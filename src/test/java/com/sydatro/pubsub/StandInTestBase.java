/*
 * Base for tests that start SydatroServer instances and subscribers. It records both so they can
 * be stopped after each test, resets the shared parameters around each test, and offers polling
 * waits capped at 200 rounds of 50 ms.
 */
package com.sydatro.pubsub;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;

import stubs.SydatroServer;

/**
 * Runs the stand-in server of stubs/ on loopback, and stops what a test started.
 */
public abstract class StandInTestBase {

    static final String HOST = "127.0.0.1";

    private final List<SydatroServer> m_servers = new ArrayList<SydatroServer>();
    private final List<TBSubscriber> m_subscribers = new ArrayList<TBSubscriber>();

    @Before
    @After
    public void resetParams() {
        // getInitValues gives the object that the subscriber constructors read, and tests change
        // its fields, so it is reset both before and after each test.
        TBPubSubParams params = TBPubSubParams.getInitValues();
        params.numServers = 0;
        params.pubSubFormat = 0;
        params.failOverRefreshInterval = TBPubSubParams.kDefaultFailOverRefreshInterval;
    }

    @After
    public void stopAll() {
        // Subscribers first: closing a server then ends their receivers.
        for (TBSubscriber subscriber : m_subscribers) {
            subscriber.requestStop();
        }
        for (SydatroServer server : m_servers) {
            server.close();
        }
    }

    SydatroServer server(String role, int format) throws IOException {
        // Port 0 for both sockets picks free ports; the P2P port reaches the subscriber only
        // through the subscribe reply.
        SydatroServer server = new SydatroServer(HOST, 0, 0, role, format);
        m_servers.add(server);
        return server;
    }

    /** The subscriber, with a command channel to the server (if any) and the recorder as its callback. */
    <T extends TBSubscriber> T subscriber(T subscriber, SydatroServer server, Recorder recorder) {
        m_subscribers.add(subscriber);
        if (server != null) {
            assertTrue(subscriber.addCommandChannel(HOST, server.getCommandPort()));
        }
        subscriber.registerCallback(recorder);
        return subscriber;
    }

    static void awaitClients(SydatroServer server, int count) throws InterruptedException {
        // Gives up after about 10 seconds and lets the assertion fail. The server counts a client
        // only after reading its ID frame.
        for (int i = 0; i < 200 && server.clientCount() < count; i++) {
            Thread.sleep(50);
        }
        assertTrue("P2P clients of the server", server.clientCount() >= count);
    }

    /** Records each callback as "raw|subject|data". */
    static class Recorder implements AppCallback {
        /**
         * Synchronized because callbacks can run on subscriber threads while the test thread reads
         * the list.
         */
        final List<String> m_messages = Collections.synchronizedList(new ArrayList<String>());

        public int callback(String rawMessage, String subject, String data) {
            m_messages.add(rawMessage + "|" + subject + "|" + data);
            return 0;
        }

        List<String> await(int count) throws InterruptedException {
            // Returns a copy after count messages or about 10 seconds, so a short list makes the
            // caller's equality check fail rather than hang.
            for (int i = 0; i < 200 && m_messages.size() < count; i++) {
                Thread.sleep(50);
            }
            return new ArrayList<String>(m_messages);
        }
    }
}
