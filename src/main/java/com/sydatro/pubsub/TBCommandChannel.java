package com.sydatro.pubsub;

/**
 * For failing over we have information about backup server as well as the 
 * primary server. This class has all the functionality to do failover.
 * 
 */

/* package */ class TBCommandChannel {

    /**
     * TBCommandChannel constructor 
     *
     * @param ip
     * @param port
     * @param backupIP
     * @param backupPort
     */
    public TBCommandChannel(String ip, int port, String backupIP, int backupPort)
    {
        // Servers start with status 0 (failed) until checkForFailOver() marks them active.
        m_primary = new TBServerInfo(ip, port, 0);
        // A backup is kept only when both an IP and a nonzero port are given; otherwise failOver()
        // has nothing to swap in.
        if (backupIP != null && backupIP.length() != 0 && backupPort != 0)
            m_secondary = new TBServerInfo(backupIP, backupPort, 0);
        else
            m_secondary = null;
        m_lastError = "";
    }

    /**
     * TBCommandChannel constructor 
     *
     * @param ip
     * @param port
     */
    public TBCommandChannel(String ip, int port) {
        m_primary = new TBServerInfo(ip, port, 0);
        m_secondary = null;
        m_lastError =  "";
    }
    
    /**
     * getLastError
     * 
     * This method will get the last error occured
     * @return the last error occured
     */
    public String getLastError()  
    {
        return m_lastError;
    }


    /**
     * executeQuery
     * 
     * Send a command to the primary server, or to the backup server if serverType > 0.
        @param timeout timeout in milliseconds (for receive side), 0 for the default.
     * 
     * @param query
     * @param response
     * @param serverType
     * @return
     */
    public synchronized boolean executeQuery(String query, StringBuffer response, int serverType, int timeout)
    {
        boolean result = false;
        TBPubSubParams params = TBPubSubParams.getInitValues();
        // 0 means use the configured receive timeout, 300000 ms unless changed.
        if(timeout == 0) timeout = params.timeoutRecv;
        
        int rc = -1;
         // serverType > 0 targets the backup. With no backup the call returns false at once and
         // leaves m_lastError unchanged.
         if (serverType > 0) {
            if (m_secondary != null)
                rc = sendCommandDirect(m_secondary.m_ip, m_secondary.m_port, query, response, timeout);
            else
                return false;
        } else
            rc = sendCommandDirect(m_primary.m_ip, m_primary.m_port, query, response, timeout);
        String reply = response.toString();
        // A non-negative rc still fails when the reply starts with an error prefix or is empty.
        if (rc >= 0) {
            if (response.length() > 0) {
                if (reply.startsWith("TBError:")) {
                    m_lastError = reply;
                    result = false;
                } else if (reply.startsWith("invalid command")) {
                    m_lastError = reply;
                    result = false;
                } else {                	
                    m_lastError = "";
                    result = true;
                }
            } else {
                m_lastError = "TBError: No data from Sydatro Server";
                result = false;
            }
        } else {
            // On a send failure, any text already in response becomes the error message.
            if (response.length() > 0) {
                m_lastError = reply;
                result = false;
            } else {
                m_lastError = "TBError: Failed to communicate with Sydatro Server";
                result = false;
            }
        }

        return result;
    }

    /**
     * executeQuery
     * 
     * Send any command on on the command channel. The request is blocking
	   The timeout is set as the timeoutRecv parameter of TBPubSubParams

	   If a timeout occured this function will return false
     * 
     * @param query
     * @param response
     * @param serverType
     * @return
     */
    public synchronized boolean executeQuery(String query, StringBuffer response, int serverType) {
         return executeQuery(query, response, serverType, 0);
    }
    
    /**
     * executeQuery
     * 
     * Send any command on on the command channel. The request is blocking
	   The timeout is set as the timeoutRecv parameter of TBPubSubParams

	   If a timeout occured this function will return false
     * 
     * @param query
     * @param response
     * @return
     */
    public synchronized boolean executeQuery(String query, StringBuffer response) {
    	return executeQuery( query, response, 0, 0);
    }
    
    /** 
 	   Check if the connection to the primary server is alive by sending a no-op command.
 	   This is a low overhead call. The timeout is short to reply fast if there is no server.
 	   
     * @return
 	   true if no error was determined, false otherwise
     */
    public synchronized boolean checkIfConnected() {
        StringBuffer response = new StringBuffer();
        // Six seconds, well under the 300 s default, so a missing server is reported quickly.
        int timeout = 6000;
        boolean result = executeQuery("return [tb_noop];", response, 0, timeout);
        // executeQuery only rejects "TBError:" with a colon; this also rejects replies starting
        // "TBError" without one.
        if (result && response.toString().startsWith("TBError"))
        	result = false;
        return result;
    }

    public String getIP() {
        return m_primary.m_ip;
    }

    public int getPort() {
        return m_primary.m_port;
    }

    public String getBackupIP() {
        if (m_secondary != null)
            return m_secondary.m_ip;
        return null;
    }

    /**
     * Returns null rather than a port number when no backup is configured.
     */
    public Integer getBackupPort() {
        if (m_secondary != null)
            return new Integer(m_secondary.m_port);
        return null;
    }

    public boolean isBackupServerPresent() {
        if (m_secondary != null)
            return true;
        return false;
    }

    public boolean isBackupServerActive() {
        // A status above 0 means active; 0 means failed or not yet checked.
        if (m_secondary != null && m_secondary.m_status > 0)
            return true;
        return false;
    }

    public boolean isPrimaryServerActive() {
        if (m_primary.m_status > 0)
            return true;
        return false;
    }

    
    /**
     * failOver
     * 
     * Swap the primary and backup servers and mark the new primary as active.
     * @return 1 if a swap took place, 0 if there is no backup server
     */
    public synchronized int failOver() {
        // The swap keeps both servers. The old primary becomes the backup, marked failed, so a
        // later check can restore it.
        if (m_secondary != null) {
            m_primary.m_status = 0;
            TBServerInfo temp = m_primary;
            m_primary = m_secondary;
            m_primary.m_status = 1;
            m_secondary = temp;
            return 1;
        }
        return 0;
    }

    /**
     * checkForFailOver
     * 
     * 
     * If the primary fails the backup must have
	   a role of primary for us to switch over.

	   It also checks if the backup is primary
	   and switches into the secondary position.
	       
     * @return
     */
    public int checkForFailOver() {
        // Returns 0 for no change and 1 when the backup answers as Secondary and is marked active.
        // Returns 2 when the backup answers Primary and is swapped in, and 3 when a recovery
        // happens while the primary is inactive. Returns 4 when an active backup stops answering
        // and 5 when the primary stops answering.
        StringBuffer response = new StringBuffer();
        int returnValue = 0;
        boolean ret = false;

        if (isPrimaryServerActive()) {
            if (!isBackupServerPresent())
                return returnValue;
            if (isBackupServerActive()) {
                if (!getServerRole(1, response)) {
                    setSecondaryStatus(0);
                    returnValue = 4;
                } else if (response.toString().equals("Primary")) {
                    failOver();
                    returnValue = 2;
                }
            } else {
                ret = getServerRole(1, response);
                // response is reused across calls. getServerRole only overwrites it on a
                // recognised reply, so each test is guarded by that call's result.
                if (ret && response.toString().equals("Primary")) {
                    failOver();
                    returnValue = 2;
                }
                if (ret && response.toString().equals("Secondary")) {
                    setSecondaryStatus(1);
                    returnValue = 1;
                } else if (!getServerRole(0, response)) {
                    setPrimaryStatus(0);
                    returnValue = 5;
                }
            }
        } else {
            if (getServerRole(0, response) && response.toString().equals("Primary")) {
                setPrimaryStatus(1);
                returnValue = 3;
            }
            // Runs even if the primary just answered Primary. A backup that also claims Primary is
            // swapped in.
            if (getServerRole(1, response) && response.toString().equals("Primary")) {
                failOver();
                returnValue = 3;
            }
        }
        return returnValue;
    }
    /**
     * getServerRole
     * 
     * Ask a server for its role; on success roleName holds the reply.
     * @param serverType
     * @param roleName
     * @return
     */
    public synchronized boolean getServerRole(int serverType, StringBuffer roleName) {
        boolean retVal = false;
        String command = "return [tb_pubsubrole];";
        StringBuffer response = new StringBuffer();
        int timeout = 6000;

        if (executeQuery(command, response, serverType, timeout)) {
        	if (!response.toString().startsWith("Primary") && !response.toString().startsWith("Secondary"))
                retVal = false;
            else {
                // roleName is written only for "Primary" or "Secondary" replies; on failure it
                // keeps its earlier contents.
                roleName.setLength(0);
                roleName.append(response);
                retVal = true;
            }
        }

        return retVal;
    }
    
    /**
     * setSecondaryStatus
     * 
     * Set the status of the secondary server
     * @param status
     */    
    public synchronized void setSecondaryStatus(int status) {
    	// Requires a backup server, since m_secondary is null otherwise; callers check
    	// isBackupServerPresent() first.
    	m_secondary.m_status = status;
    }
    
    /**
     * setPrimaryStatus
     * 
     * Set the status of the primary server
     * @param status
     */
    public synchronized  void setPrimaryStatus(int status) {
    	m_primary.m_status = status;
    }
    
    private TBCommandChannel()
    {}
    /**
     * sendCommandDirect
     * 
     * @param serverIP
     * @param serverPort
     * @param command
     * @param response
     * @param rt
     * @return
     */
    private synchronized int sendCommandDirect(String serverIP, int serverPort, String command, StringBuffer response,
            int rt) {
    	int result = 0;
    	// Ports outside 1-65535 return -1 without opening a socket.
    	if (serverPort < 1 || serverPort > 65535) {
            response.append("Bad Server Port");
            result = -1;
        } else {    
	        // Each command uses its own connection, opened and closed here. A failed connect, send
	        // or receive also gives a negative result.
	        SydatroSocket sock = new SydatroSocket();
	        sock.connect(serverIP, serverPort);
	        sock.setKeepAlive(true);
	        sock.setTimeout(rt);
	
	        if (!sock.sendReceive(command, response)) {
	            result = -1;
	        }
	        sock.close();
        }

        return result;
    }
     

    private TBServerInfo m_primary; // Primary Server
    private TBServerInfo m_secondary;
    private String m_lastError;
}
