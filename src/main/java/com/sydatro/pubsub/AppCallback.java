package com.sydatro.pubsub;

/**
 * TickBase Pub/Sub callback interface
 *
 */
public interface AppCallback {
    /**
     * Receives one message as a subject and two data strings, returning an int status.
     */
    public int callback( String subject, String data1, String data2 );
}
