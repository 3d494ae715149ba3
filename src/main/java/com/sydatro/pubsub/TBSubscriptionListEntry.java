package com.sydatro.pubsub;

class TBSubscriptionListEntry {
/////////////////////////
//Data Members
////////////////////////
	public String subject;
	public long		refCount;
	/**
	 * lastRefresh and firstRefresh hold System.currentTimeMillis values, and refreshInterval is
	 * counted in 2000 ms units.
	 */
	public long		lastRefresh;
	public long		firstRefresh;
	public long		duration;
	public long		refreshInterval;
	public int		serverIndex;
	public int		serverMode;
	/**
	 * Current Sequence Number of the last record sent out on this subscription
	 */
	public long 	seqNum;

	public TBSubscriptionListEntry() {
		subject = null;
		refCount = 0;
		lastRefresh = 0;
		firstRefresh = 0;
		duration = 0;
		refreshInterval = 0;
		serverIndex = 0;
		serverMode = 0;
		seqNum = 0;
	}

}
