package com.sydatro.pubsub;

/**
 * TBPubSubParams class is used to hold the variables defined for parameters
 *    
 */

public class TBPubSubParams {

    /**
     *
     * Returns the initialization values of TBPubSubParams
     */
    public synchronized static TBPubSubParams getInitValues() {
    	// One shared instance, created on first use. The method is synchronized so concurrent
    	// first calls get the same object, and changes to its public fields are seen by every
    	// caller.
    	if (s_instance == null)
    		s_instance = new TBPubSubParams(); 
        return s_instance;
    }
    /**
     * Sets the default values during the TBPubSubParams creation
     */
    private TBPubSubParams() {
        // Arrays hold PARMS_SERVER_MAX (64) entries. numServers tells how many are filled.
        serverIP = new String[PARMS_SERVER_MAX];
        serverPort = new int[PARMS_SERVER_MAX];
        backupServerIP = new String[PARMS_SERVER_MAX];
        backupServerPort = new int[PARMS_SERVER_MAX];
        numServers = 0;
        // LONG_MAX is 2147483647, so the default duration is 2147483.
        duration = TBPubSubParams.LONG_MAX / 1000;
        timeoutSend = 0;
        // 300 seconds expressed in milliseconds.
        timeoutRecv = 300 * 1000;
        connectRetries = 0;
        refreshInterval = TBPubSubParams.kDefaultRefreshInterval;
        refreshReqdFlag = 1;
        enableFailOver = 1;
        failOverRefreshInterval = TBPubSubParams.kDefaultFailOverRefreshInterval;
        publisherHdr = "SydatroPubHdr";
        subscriberHdr = "SydatroSubHdr";
    }

    private static TBPubSubParams s_instance = null;
    
    public static int PARMS_SERVER_MAX = 64;
    public static int kDefaultRefreshInterval = 900;
    /**
     * In seconds; TBFailOverRefresh multiplies it by 1000 before sleeping.
     */
    public static int kDefaultFailOverRefreshInterval = 300;
    public static long LONG_MAX = Integer.MAX_VALUE;

    public long duration;
    public String publisherHdr; // Pub Message Header
    public String subscriberHdr; // SubScriber Message Header
    public long refreshInterval; // Specified in seconds
    public int refreshReqdFlag; // 0-FALSE, 1-TRUE
    public long enableFailOver; // 0-DISABLE, 1-ENABLE
    public long failOverRefreshInterval; // in seconds

    public int numServers; // Number of Servers (1 to PARMS_SERVER_MAX)
    public String[] serverIP; // Array of Server IP
    public int[] serverPort; // Array of Server Port
    public String[] backupServerIP; // Array of backup Server IP
    public int[] backupServerPort; // Array of backup Server Port

    public int timeoutSend;
    public int timeoutRecv; // Specified in milliseconds
    public int connectRetries;
    public int pubSubFormat; // Format in which data needs to be published

}
