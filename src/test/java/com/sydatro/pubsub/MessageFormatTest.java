/*
 * Checks how a subscriber splits messages into fields: directly through the getter methods,
 * through SydatroServer in format 1 with its sequence numbers and header, and through
 * processMessage, which drops format-1 frames whose lengths do not fit.
 */
package com.sydatro.pubsub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import stubs.SydatroServer;

/**
 * Reading messages: format 0 and format 1, and the message-field methods.
 */
public class MessageFormatTest extends StandInTestBase {

    @Test
    public void fieldMethodsFillTheOutput() throws Exception {
        TBP2PSubscriber subscriber = subscriber(new TBP2PSubscriber(), null, new Recorder());
        StringBuffer subject = new StringBuffer();
        StringBuffer data = new StringBuffer();
        StringBuffer sequence = new StringBuffer();

        // In format 0 the subject is the text before the first comma and the data is the rest.
        // Each getter returns the length it wrote. Format 0 carries no sequence number, so that
        // getter returns 0 and leaves its buffer empty.
        assertEquals(3, subscriber.getSubject("IBM,1,2", subject));
        assertEquals(3, subscriber.getData("IBM,1,2", data));
        assertEquals(0, subscriber.getSubjectSequenceNum("IBM,1,2", sequence));
        assertEquals("IBM", subject.toString());
        assertEquals("1,2", data.toString());
        assertEquals("", sequence.toString());
    }

    @Test
    public void readsFormat1MessagesFromThePublisher() throws Exception {
        // Set before the subscriber is built, because its constructor copies pubSubFormat.
        TBPubSubParams.getInitValues().pubSubFormat = 1;
        SydatroServer server = server("Primary", 1);
        Recorder recorder = new Recorder();
        TBP2PSubscriber subscriber = subscriber(new TBP2PSubscriber(), server, recorder);
        assertTrue(subscriber.subscribe("ibm"));
        assertTrue(subscriber.subscribe("msft"));
        awaitClients(server, 1);
        // MSFT goes first, so the IBM message gets subject sequence 1 and publish sequence 2, and
        // it arrives second.
        server.input("MSFT,0");
        server.input("IBM,101.5,up");
        String[] received = recorder.await(2).get(1).split("\\|");
        assertEquals(Arrays.asList("IBM", "101.5,up"), Arrays.asList(received[1], received[2]));

        String raw = received[0];
        long now = System.currentTimeMillis() / 1000;
        StringBuffer[] fields = new StringBuffer[6];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new StringBuffer();
        }
        subscriber.getSubject(raw, fields[0]);
        subscriber.getData(raw, fields[1]);
        subscriber.getSubjectSequenceNum(raw, fields[2]);
        subscriber.getPublishSequenceNum(raw, fields[3]);
        subscriber.getPublishTime(raw, fields[4]);
        subscriber.getHeader(raw, fields[5]);
        assertEquals(Arrays.asList("IBM", "101.5,up", "1", "2"),
                Arrays.asList(fields[0].toString(), fields[1].toString(), fields[2].toString(), fields[3].toString()));
        // The publish time is the server's clock in seconds, so it is only checked to be within a
        // minute of now.
        assertTrue(Math.abs(Long.parseLong(fields[4].toString()) - now) < 60);
        assertEquals("IBM,1,2,0," + fields[4] + ",0,0", fields[5].toString());
    }

    @Test
    public void malformedFormat1MessageIsDropped() throws Exception {
        TBPubSubParams.getInitValues().pubSubFormat = 1;
        SydatroServer server = server("Primary", 1);
        Recorder recorder = new Recorder();
        TBP2PSubscriber subscriber = subscriber(new TBP2PSubscriber(), server, recorder);
        assertTrue(subscriber.subscribe("ibm"));

        // The data length runs past the end, and a header length that is no number.
        assertEquals(-1, subscriber.processMessage("0024,IBM,1,1,0,1700000000,0,0,00000099,up"));
        assertEquals(-1, subscriber.processMessage("00x4,IBM,1,1,0,1700000000,0,0,00000002,up"));
        // The header IBM,1,1,0,1700000000,0,0 has 3+2+2+2+11+2+2 = 24 characters, which matches
        // 0024, and 00000002 matches the two data bytes, so this frame returns 1 and is the only
        // one the recorder gets.
        assertEquals(1, subscriber.processMessage("0024,IBM,1,1,0,1700000000,0,0,00000002,up"));
        assertEquals(Arrays.asList("0024,IBM,1,1,0,1700000000,0,0,00000002,up|IBM|up"), recorder.await(1));
    }
}
