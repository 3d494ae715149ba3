package com.sydatro.pubsub;

import java.util.Vector;
import java.util.logging.Logger;

/**
 * Periodically resends the refreshes for the entire subscription list of the
 * subscriber, every failOverRefreshInterval seconds (5 minutes by default).
 * 
 */

/* package */ class TBFailOverRefresh extends Thread {
    
    /**
     * Constructor
     * 
     */
    public TBFailOverRefresh(TBSubscriber subscriber) {
        setName("TBFailOverRefresh");
        m_subscriber = subscriber;
        m_lgr = Logger.getLogger("TBFailOverRefresh");
    }
    
    /**
     * start()
     * 
     * Start the thread
     */
    public void start() {
        m_StopThreadFlag = false;
        m_lgr.info("TBFailOverRefresh: Started Thread");
        super.start();
        // The caller pauses 100 ms after the thread is started.
        try { Thread.sleep(100); } catch (InterruptedException e) {}
    }
    
    /**
     * requestStop
     * 
     * Stop this thread
     */
    public synchronized void requestStop() {
        m_StopThreadFlag = true;
    }
    
    private TBFailOverRefresh() {}
    
    /**
     * run()
     * 
     * This routine will run all the time and sleep for specified time-interval.
     */
    public void run() {
        Vector list = new Vector();
        
        // The stop flag is checked only after a full sleep and refresh, so stopping can take up to
        // one interval.
        while( !m_StopThreadFlag ) {
            // The interval is reread on every pass; the default 300 s becomes 300000 ms here.
            try { Thread.sleep(TBPubSubParams.getInitValues().failOverRefreshInterval*1000); } catch (InterruptedException e) {}
            // get list of entire subject
            list.clear();
            m_subscriber.getSubscriptionList().getSubjectList(list);
            
            // Kick off a refresh of the entire subject list
            m_subscriber.refreshSubscriptions(list);    
        }
        m_lgr.info("TBFailOverRefresh: Thread terminating");
    }
    
    private TBSubscriber m_subscriber;
    private Logger m_lgr;
    private volatile boolean m_StopThreadFlag;    
}
