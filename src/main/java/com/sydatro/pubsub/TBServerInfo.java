package com.sydatro.pubsub;

/**
 * Connection Information to the PublisherServer
 * 
 */

/* package */ class TBServerInfo {

    /**
     * TBServerInfo Constructor
     * 
     * @param ip
     * @param port
     * @param status
     */
    public TBServerInfo(String ip, int port, int status) {
        m_ip = ip; // Server IP address
        m_port = port; // Port on which the server is listening for requests
        m_status = status; // 0-Failed, 1-Active
    }

    String m_ip;
    int m_port;
    /**
     * 0 marks failed; TBCommandChannel treats any value above 0 as active.
     */
    int m_status;

}
