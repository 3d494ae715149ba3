package com.sydatro.pubsub;

/**
 * P2P subscriber that subscribes with publish handle type 4.
 */
public class VHP2PSubscriber extends TBP2PSubscriber {

	/** Default Constructor
	 */
	public VHP2PSubscriber()
	{
		super();
		m_subType = 4;
	}
}
