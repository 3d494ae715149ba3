package com.sydatro.pubsub;

/**
 * TickBase Pub/Sub callback interface
 *
 */
public interface AppCallback {
    /**
     * Receives one message: the raw message as received, its subject and its data, returning an
     * int status.
     */
    public int callback( String rawMessage, String subject, String data );
}
