package com.sydatro.pubsub;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

/**
 * The disconnect messages, new messages, notify messages are queued
 * in this class to queue asynchronously to allow the socket list thread to 
 * process data continuously and not be blocked by any processing that's 
 * done on the callback.
 * 
 */
/* package */ class TBInMsgQueueMgr extends Thread {
    
    /**
     * Constructor
     */
    public TBInMsgQueueMgr(TBSubscriber subscriber) {
        setName("TBInMsgQueueMgr");
        // Synchronized because add() and run() touch the list from different threads.
        m_msgQueue = Collections.synchronizedList(new LinkedList());
        m_subscriber = subscriber;
        m_lgr = Logger.getLogger("TBInMsgQueueMgr");
    }
    
    /*
     * Start the thread
     */
    public void start() {
        m_StopThreadFlag = false;
        m_lgr.info("TBInMsgQueMgr: Started Thread");
        super.start();
        try { Thread.sleep(100); } catch (InterruptedException e) {}
    }

    /**
     * requestStop
     * 
     * Stop the thread. Mark the stop flag here.
     *
     */
    public synchronized void requestStop() {
        m_StopThreadFlag = true;
    }
    
    /**
     * add 
     * 
     * Add one message into the queue for processing
     */
    public synchronized void add(String msg) {
        m_msgQueue.add(msg);
        // Wakes run() out of waitForMessage(), which waits on this same object.
        notifyAll();
    }
    
    /**
     * waitForMessage
     * 
     * Wait on the signal for a message to arrive
     */
    private synchronized void waitForMessage() {
        // The timed wait lets the loop recheck the stop flag every 30 s even when no message
        // arrives.
        try { wait(TBInMsgQueueMgr.WAIT_DURATION); } catch (InterruptedException e) {}
    }
    
    /**
     * run
     * 
     * Wait for queued messages and hand each one to the subscriber.
     */
    public void run() {
        String msg = null;
        
        while( !m_StopThreadFlag ) {
            while( m_msgQueue.isEmpty() && !m_StopThreadFlag ) {
                waitForMessage();
            }
            // The queue is drained before the stop flag is checked again.
            while( !m_msgQueue.isEmpty() ) {
                // Messages are handled in arrival order on this thread, so a slow callback delays
                // later messages but not the receiving socket.
                msg = (String)(m_msgQueue.remove(0));
            	m_subscriber.processMessage(msg);
            }
        }
        m_lgr.info("TBInMsgQueueMgr: Thread terminating");
    }

    private TBInMsgQueueMgr() {}

    private boolean m_StopThreadFlag;
    private List m_msgQueue;
    private TBSubscriber m_subscriber;
    private  Logger m_lgr;
    private static int WAIT_DURATION = 30000;
}
