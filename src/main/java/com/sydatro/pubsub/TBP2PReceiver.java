/*
 * Receives messages from one publisher over a direct socket on its own thread and passes each to a
 * subscriber. The private constructor, reached through both public ones, connects and sends the
 * client ID at once; a failed connect leaves the socket null, which isValid reports. run uses the
 * socket without a null check, so isValid must hold before start. The command-channel address is
 * only stored for callers to read.
 */
package com.sydatro.pubsub;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.server.UID;
import java.util.logging.Logger;

/* package */ class TBP2PReceiver extends Thread {

    /**
     * Constructor
     */
    public TBP2PReceiver(String ipAddr, int port, TBP2PSubscriber subr, String clientID) {
    	this(ipAddr, port, clientID);
        m_subscriber = subr;
    }
    
    /**
     * Differs from the other public constructor only in the subscriber type it takes; either is
     * stored as the subscriber that run feeds.
     */
    public TBP2PReceiver(String ipAddr, int port, VHP2PSubscriber subr, String clientID) {
    	this(ipAddr, port, clientID);
        m_subscriber = subr;
    }
    
    /**
     * serverType 0 picks the primary; any other value picks the backup, whose IP and port are null
     * when no backup is configured.
     */
    public void setCommandChannel( TBCommandChannel commChan, int serverType ) {
        if( serverType == 0 ) {    // primary
            m_commChanIP = commChan.getIP();
            m_commChanPort = new Integer( commChan.getPort() );
        }else {
            m_commChanIP = commChan.getBackupIP();
            m_commChanPort = commChan.getBackupPort();
        }
    }
    
    public String getClientID() {
        return m_clientId;
    }
    
    /**
     * generateClientID
     * 
     * Create a unique ID for the client from the local IP address and a UID
     */
    public static String generateClientID() {
        UID uid = new UID();
        String retval = uid.toString();
        
        try {
            String ipAddr = InetAddress.getLocalHost().getHostAddress();
            // Replace the '.' by ':'
            ipAddr = ipAddr.replaceAll( "\\.", ":" );
            retval = ipAddr + ":" + retval;
        }catch( UnknownHostException uhe ) {
        }
        return retval;
    }
    
    /**
     * start
     * 
     * Start the thread
     */
    public void start() {
        // Cleared before the thread starts, so a requestStop made earlier is undone.
        m_StopThreadFlag = false;
        m_lgr.info("TBP2PReceiver: Started Thread");
        super.start();
    }
    
    public void requestStop() {
        m_StopThreadFlag = true;
    }
    
    public String getIPAddress() {
        return m_ipAddr;
    }
    
    public int getPort() {
        return m_port;
    }
    
    public String getCommandChannelIP() {
        return m_commChanIP;
    }
    
    public Integer getCommandChannelPort() {
        return m_commChanPort;
    }
    
    public boolean isValid() {
        return m_socket != null;
    }
    
    /**
     * run
     * 
     * Main thread loop to receive messages
     */
    public void run() {
        // The flag is reread only after each receiveOnly call returns, so a stop request takes
        // effect once the pending receive finishes.
        boolean doFinish = m_StopThreadFlag;
        
        while( !doFinish ) {
        	if (!m_socket.isConnected()) {
        		m_lgr.info("TBP2PReceiver: Socket not connected");
        		break;
        	}

        	StringBuffer msg = new StringBuffer();
            if( m_socket.receiveOnly( msg ) ) {
                m_subscriber.addMessage(msg.toString());
            }else {
                // the publisher closed the connection or it failed
                break;
            }
            doFinish = m_StopThreadFlag;
        }
        m_socket.close();
        m_lgr.info("TBP2PReceiver: Terminating Thread");
    }
    
    private TBP2PReceiver(){}

    /**
     * Constructor
     */
    private TBP2PReceiver(String ipAddr, int port, String clientID) {
        setName("TBP2PReceiver");
        m_lgr = Logger.getLogger("TBP2PReceiver");
        m_ipAddr = ipAddr;
        m_port = port;
        m_clientId = clientID;
        
        // 1. Create the P2P socket
        m_socket = new SydatroSocket();
        m_socket.setDebug( false );
        // The ID is sent only after a successful connect; the publisher reads it first on the new
        // connection.
        if( !m_socket.connect( m_ipAddr, m_port ) ) {
            m_lgr.severe("TBP2PReceiver: Could not create P2P Connection");
            m_socket = null;
        }else {
            // 2. Send the client ID
            m_socket.sendOnly(m_clientId);
            m_lgr.info("TBP2PReceiver: sent ID: " + m_clientId );
            
            m_lgr.info("TBP2PReceiver: Created P2P connection with IP:" + 
                    m_ipAddr + ", Port:" + m_port);
        }
    }
    
    private String m_ipAddr;
    private int m_port;
    private String m_clientId;
    private SydatroSocket m_socket;
    private String m_commChanIP;
    private Integer m_commChanPort;
    private TBSubscriber m_subscriber;
    private Logger m_lgr;
    private volatile boolean m_StopThreadFlag;
}
