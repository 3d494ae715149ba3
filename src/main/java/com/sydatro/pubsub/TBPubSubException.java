package com.sydatro.pubsub;

/**
 * TBPubSubException extends java Exception Class
 * 
 */
public class TBPubSubException extends Exception {

    /**
     * TBPubSubException
     * 
     * @param message
     */
    public TBPubSubException(String message) {
        super(message);
    }

    /**
     * TBPubSubException
     *
     * @param message
     * @param cause
     */
    public TBPubSubException(String message, Throwable cause) {
    	// Keeps the underlying exception as the cause, so its stack trace stays available.
    	super(message, cause);
    }
}
