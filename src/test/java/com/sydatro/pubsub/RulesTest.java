/*
 * Unit checks below the subscriber: TBSubscriptionList's reference counts under two threads, how
 * SydatroSocket reads a frame length, and how TBCommandChannel reports error replies, long frames
 * and unreachable servers.
 */
package com.sydatro.pubsub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Vector;

import org.junit.Test;

import stubs.SydatroServer;

/**
 * The subscription list's counts and locking, the frame length, and the command channel's error
 * replies.
 */
public class RulesTest extends StandInTestBase {

    @Test
    public void subscriptionListCountsReferencesUnderUpperCaseKeys() {
        TBSubscriptionList list = new TBSubscriptionList();
        list.add("ibm");
        list.add("IBM", 60);
        // Keys are upper-cased, so ibm and IBM share one entry with a count of 2.
        assertEquals(1, list.size());

        assertEquals(1, list.remove("Ibm"));
        assertNotNull(list.find("iBM"));
        // remove returns 1 whenever it finds the entry. The entry goes once its count reaches 0,
        // and a remove with no entry returns 0.
        assertEquals(1, list.remove("ibm"));
        assertNull(list.find("IBM"));
        assertEquals(0, list.remove("ibm"));
    }

    @Test
    public void subscriptionListKeepsCountsAndListsWhileAnotherThreadChangesIt() throws Exception {
        final TBSubscriptionList list = new TBSubscriptionList();
        final int count = 20000;
        // The count starts at count+1, so even if all 20000 removes run before any add, it only
        // falls to 1 and the entry is never deleted. A lost update shows as a final count other
        // than 20001.
        list.add("IBM", 0, count + 1, System.currentTimeMillis());
        for (int i = 0; i < 200; i++) {
            list.add("S" + i);
        }
        Thread other = new Thread() {
            public void run() {
                for (int i = 0; i < count; i++) {
                    list.add("ibm");
                    list.add("T" + i);
                    list.remove("T" + i);
                }
            }
        };
        other.start();
        for (int i = 0; i < count; i++) {
            list.remove("ibm");
            list.getSubjectList(new Vector());
        }
        other.join();
        assertEquals(count + 1, list.find("IBM").refCount);
    }

    @Test
    public void frameLengthIsFourByteUnsignedBigEndian() {
        SydatroSocket socket = new SydatroSocket();
        // The bytes 0,0,1,44 give 1*256+44 = 300. Byte 200 is -56 in Java, so the read must be
        // unsigned. Fewer than four bytes give 0.
        assertEquals(300, socket.sizeOfResponseMessage(new byte[] { 0, 0, 1, 44 }));
        assertEquals(200, socket.sizeOfResponseMessage(new byte[] { 0, 0, 0, (byte) 200 }));
        assertEquals(0, socket.sizeOfResponseMessage(new byte[] { 1, 2 }));
    }

    @Test
    public void executeQueryFailsOnErrorReplies() throws Exception {
        SydatroServer server = server("Primary", 0);
        TBCommandChannel channel = new TBCommandChannel(HOST, server.getCommandPort());
        StringBuffer response = new StringBuffer();
        assertTrue(channel.executeQuery("return [tb_noop];", response));
        assertEquals("", channel.getLastError());

        response.setLength(0);
        // The server replies with TBError for a subject it does not hold, and executeQuery returns
        // false with that reply as its last error.
        assertFalse(channel.executeQuery("return [tb_refresh  IBM [tb_pubhandle 3 IBM]]", response));
        assertTrue(channel.getLastError().startsWith("TBError:"));

        // A command longer than 255 bytes crosses the length prefix's low byte both ways.
        StringBuffer command = new StringBuffer();
        while (command.length() < 300) {
            command.append("x");
        }
        response.setLength(0);
        assertFalse(channel.executeQuery(command.toString(), response));
        // The 300-byte command draws a 317-byte reply, so both frame lengths need more than the
        // low byte. The reply is still placed in response.
        assertEquals("invalid command: " + command, response.toString());
        assertEquals(response.toString(), channel.getLastError());

        ServerSocket unused = new ServerSocket(0);
        int closedPort = unused.getLocalPort();
        unused.close();
        response.setLength(0);
        assertFalse(new TBCommandChannel(HOST, closedPort).executeQuery("return [tb_noop];", response));
        // Index 1 asks the backup, which this channel was created without.
        assertFalse(channel.executeQuery("return [tb_noop];", response, 1));
    }
}
