package com.sydatro.pubsub;

/**
 * Pub Info Stores the information about the
 * subjects to which we are currently subscribing to
 */
public class TBPubInfo {

    public String fSubject; // subject name
    public String fIP; // IP of the publisher
    /**
     * Together with fIP, identifies the publisher for this subject.
     */
    public int fPort; // Port of the publisher
    public long fRefreshInterval; // Duration of the refreshes
    public int fPubSubFormat; // Variable to indicate the format of data

}
