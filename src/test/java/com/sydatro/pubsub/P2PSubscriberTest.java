/*
 * Runs the subscribers against SydatroServer on loopback and checks the effects on both sides: the
 * server's subject set and client count, and what reaches each Recorder.
 */
package com.sydatro.pubsub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.SydatroServer;

/**
 * The subscribers against the stand-in server: command channels, subscribing, receiving,
 * unsubscribing, refreshing, fail-over and stopping.
 */
public class P2PSubscriberTest extends StandInTestBase {

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void createsFromParamsWithItsThreadsRunning() throws Exception {
        SydatroServer server = server("Primary", 0);
        TBPubSubParams params = TBPubSubParams.getInitValues();
        // The helper gets no server here, so the channel that subscribe uses can only come from
        // these params, which must be set before the constructor runs.
        params.numServers = 1;
        params.serverIP[0] = HOST;
        params.serverPort[0] = server.getCommandPort();
        TBP2PSubscriber subscriber = subscriber(new TBP2PSubscriber(), null, new Recorder());

        // The subscriber is itself a thread, running alongside its queue and fail-over threads.
        assertTrue(subscriber.isAlive());
        assertTrue(subscriber.m_msgQueMgr.isAlive());
        assertTrue(subscriber.m_failOverThread.isAlive());
        assertTrue(subscriber.subscribe("ibm"));
        assertEquals(Collections.singleton("IBM"), server.subjects());
    }

    @Test
    public void addsAndRemovesCommandChannels() throws Exception {
        SydatroServer server = server("Primary", 0);
        SydatroServer backup = server("Secondary", 0);
        int port = server.getCommandPort();
        TBP2PSubscriber subscriber = subscriber(new TBP2PSubscriber(), null, new Recorder());

        // With no command channel, subscribe returns false instead of throwing.
        assertFalse(subscriber.subscribe("ibm"));
        assertTrue(subscriber.addCommandChannel(HOST, port));
        // Adding the same host and port twice is refused.
        assertFalse(subscriber.addCommandChannel(HOST, port));
        assertTrue(subscriber.subscribe("ibm"));
        // Removing the channel unsubscribes its subjects on the server.
        assertTrue(subscriber.removeCommandChannel(HOST, port));
        assertEquals(Collections.emptySet(), server.subjects());
        assertEquals(0, subscriber.getSubscriptionList().size());
        assertFalse(subscriber.removeCommandChannel(HOST, port));

        // Removing an earlier channel leaves the subject with the channel that holds it.
        assertTrue(subscriber.addCommandChannel("127.0.0.2", port));
        assertTrue(subscriber.addCommandChannel(HOST, port));
        assertTrue(subscriber.subscribe("ibm"));
        assertTrue(subscriber.removeCommandChannel("127.0.0.2", port));
        assertTrue(subscriber.unsubscribe("ibm"));
        assertTrue(subscriber.removeCommandChannel(HOST, port));

        assertTrue(subscriber.addCommandChannel(HOST, port, HOST, backup.getCommandPort()));
        // A channel with a backup is removed only when the backup host and port also match.
        assertFalse(subscriber.removeCommandChannel(HOST, port, "127.0.0.3", 1));
        assertTrue(subscriber.removeCommandChannel(HOST, port, HOST, backup.getCommandPort()));
    }

    @Test
    public void channelWithoutBackupDoesNotMatchABackup() {
        TBP2PSubscriber subscriber = subscriber(new TBP2PSubscriber(), null, new Recorder());
        assertTrue(subscriber.addCommandChannel(HOST, 1));

        assertTrue(subscriber.addCommandChannel("127.0.0.2", 2, "127.0.0.3", 3));
        assertFalse(subscriber.removeCommandChannel(HOST, 1, "127.0.0.3", 3));
        assertEquals(2, subscriber.m_serverList.size());
    }

    @Test
    public void deliversSubscribedSubjectsOnly() throws Exception {
        SydatroServer server = server("Primary", 0);
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        TBP2PSubscriber tbSubscriber = subscriber(new TBP2PSubscriber(), server, first);
        VHP2PSubscriber vhSubscriber = subscriber(new VHP2PSubscriber(), server, second);
        assertTrue(tbSubscriber.subscribe("ibm"));
        assertTrue(tbSubscriber.subscribe("msft", 60));
        assertTrue(vhSubscriber.subscribe("orcl"));
        // Each subscriber starts its own receiver to the one publisher port, so the server counts
        // two clients.
        awaitClients(server, 2);

        // Each subscriber gets every subscribed subject from the server, and keeps its own.
        server.input("ORCL,1");
        server.input("IBM,2");
        server.input("MSFT,3,4");
        server.input("ORCL,5");
        assertEquals(Arrays.asList("IBM,2|IBM|2", "MSFT,3,4|MSFT|3,4"), first.await(2));
        // Order is kept per subscriber: ORCL,1 and ORCL,5 arrive in input order, even with IBM and
        // MSFT published between them.
        assertEquals(Arrays.asList("ORCL,1|ORCL|1", "ORCL,5|ORCL|5"), second.await(2));

        // A publisher that closes the connection ends the receiver.
        Thread receiver = (Thread) tbSubscriber.m_receiverList.get(0);
        // server.close closes each client socket, and the join waits up to 5 seconds for the
        // receiver to notice.
        server.close();
        receiver.join(5000);
        assertFalse(receiver.isAlive());
    }

    @Test
    public void subscribesFromFileAndList() throws Exception {
        SydatroServer server = server("Primary", 0);
        TBP2PSubscriber subscriber = subscriber(new VHP2PSubscriber(), server, new Recorder());
        File file = m_folder.newFile("subjects.txt");
        FileWriter writer = new FileWriter(file);
        writer.write("ibm,60\n\nmsft\n");
        writer.close();

        // subscribeAll must still return true with a blank line between the subjects, and ibm
        // carries the interval 60 after its comma.
        assertTrue(subscriber.subscribeAll(file.getPath()));
        assertTrue(subscriber.subscribeByList("orcl;sap", ";"));
        assertEquals(new TreeSet<String>(Arrays.asList("IBM", "MSFT", "ORCL", "SAP")), server.subjects());
        try {
            // A missing file throws TBPubSubException, and the four subjects already held stay
            // subscribed.
            subscriber.subscribeAll(new File(m_folder.getRoot(), "missing.txt").getPath());
            assertTrue("no exception for a missing file", false);
        } catch (TBPubSubException e) {
            assertEquals(4, subscriber.getSubscriptionList().size());
        }
    }

    @Test
    public void unsubscribeStopsMessagesAndTellsTheServer() throws Exception {
        SydatroServer server = server("Primary", 0);
        Recorder recorder = new Recorder();
        TBP2PSubscriber subscriber = subscriber(new TBP2PSubscriber(), server, recorder);
        assertTrue(subscriber.subscribeByList("a,b,c,d,e", ","));
        awaitClients(server, 1);

        assertTrue(subscriber.unsubscribe("a"));
        // A second unsubscribe of the same subject returns false.
        assertFalse(subscriber.unsubscribe("a"));
        assertTrue(subscriber.unsubscribeByList("b;c", ";"));
        assertEquals(new TreeSet<String>(Arrays.asList("D", "E")), server.subjects());
        // A and C are no longer in the server's set, so the server drops them and only D reaches
        // the recorder.
        server.input("A,1");
        server.input("C,2");
        server.input("D,3");
        assertEquals(Arrays.asList("D,3|D|3"), recorder.await(1));
        // Brackets in a subject are part of it, not a command of its own.
        assertTrue(subscriber.subscribeByList("f[1] g[2]", " "));
        // The server's word splitter ends a word at a bracket unless a backslash precedes it, so
        // F[1] arriving whole shows that the subscriber escapes the subject.
        assertTrue(server.subjects().contains("F[1]"));
        assertTrue(subscriber.unsubscribe("f[1]"));

        // unsubscribeAll must also clear g[2], which was subscribed from the list and never
        // removed.
        assertTrue(subscriber.unsubscribeAll());
        assertEquals(Collections.emptySet(), server.subjects());
        assertEquals(0, subscriber.getSubscriptionList().size());
    }

    @Test
    public void refreshFailsForSubjectsTheServerDoesNotHold() throws Exception {
        SydatroServer server = server("Primary", 0);
        TBP2PSubscriber first = subscriber(new TBP2PSubscriber(), server, new Recorder());
        TBP2PSubscriber second = subscriber(new TBP2PSubscriber(), server, new Recorder());
        assertTrue(first.subscribe("ibm"));
        assertTrue(second.subscribe("ibm"));

        assertTrue(first.refresh("Ibm"));
        assertTrue(first.refreshAll());
        // orcl was never subscribed by this subscriber.
        assertFalse(first.refresh("orcl"));
        // The stand-in keeps one set for all clients, so the second's unsubscribe drops it.
        assertTrue(second.unsubscribe("ibm"));
        assertFalse(first.refresh("ibm"));
    }

    @Test
    public void failsOverToTheBackupsPublisher() throws Exception {
        // A short refresh interval, set before construction, lets the fail-over thread notice the
        // role swap within the await limits.
        TBPubSubParams.getInitValues().failOverRefreshInterval = 1;
        SydatroServer primary = server("Primary", 0);
        SydatroServer backup = server("Secondary", 0);
        Recorder recorder = new Recorder();
        TBP2PSubscriber subscriber = subscriber(new TBP2PSubscriber(), null, recorder);
        assertTrue(subscriber.addCommandChannel(HOST, primary.getCommandPort(), HOST, backup.getCommandPort()));
        assertTrue(subscriber.subscribe("ibm"));
        awaitClients(primary, 1);
        primary.input("IBM,1");
        assertEquals(1, recorder.await(1).size());

        // After the swap, the old receiver's channel matches the new backup, so that receiver is
        // stopped and removed. Both servers share HOST, so only the port tells them apart. The
        // subject is then joined again on the new primary's publisher port.
        primary.input("role Secondary");
        backup.input("role Primary");
        awaitClients(backup, 1);
        backup.input("IBM,2");
        assertEquals(Arrays.asList("IBM,1|IBM|1", "IBM,2|IBM|2"), recorder.await(2));
        // One receiver remains: the old one was removed and the new one added.
        assertEquals(1, subscriber.m_receiverList.size());
    }

    @Test
    public void requestStopEndsTheThreads() throws Exception {
        TBPubSubParams.getInitValues().failOverRefreshInterval = 1;
        SydatroServer server = server("Primary", 0);
        Recorder recorder = new Recorder();
        TBP2PSubscriber subscriber = subscriber(new TBP2PSubscriber(), server, recorder);
        assertTrue(subscriber.subscribe("ibm"));
        awaitClients(server, 1);
        server.input("IBM,1");
        assertEquals(1, recorder.await(1).size());
        Thread receiver = (Thread) subscriber.m_receiverList.get(0);

        // requestStop calls the base class stop and then asks each receiver in m_receiverList to
        // stop.
        subscriber.requestStop();
        // The receiver and the queue thread end after the message they wait for; the refresher's
        // sleep is cut short.
        server.input("IBM,2");
        subscriber.interrupt();
        Thread[] threads = { subscriber, subscriber.m_msgQueMgr, subscriber.m_failOverThread, receiver };
        // Each thread gets at most 5 seconds to end, and the failure message names the one still
        // running.
        for (Thread thread : threads) {
            thread.join(5000);
            assertFalse(thread.getName() + " still running", thread.isAlive());
        }
    }
}
