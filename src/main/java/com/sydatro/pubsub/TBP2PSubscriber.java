package com.sydatro.pubsub;

import java.util.Vector;
import java.util.logging.Logger;

/**
 * Subscriber that receives the messages straight from the publishers (P2P).
 * Subjects are subscribed through the command channels; each publisher named in
 * the reply is joined by a TBP2PReceiver, which hands its messages to the queue
 * manager thread.
 */
public class TBP2PSubscriber extends TBSubscriber {

	Vector m_receiverList;
	private String m_clientID;
	private Logger m_lgr;

	/** Default Constructor
	 * 
	 * Starts the message queue thread, and the fail over thread when fail over is enabled.
	 */
	public TBP2PSubscriber()
	{
		super();
		m_subType = 3;
		m_pubSubFormat = parms_ini.pubSubFormat;
		m_lgr = Logger.getLogger("TBP2PSubscriber");

		// One client ID is sent to every publisher this subscriber joins.
		m_clientID = TBP2PReceiver.generateClientID();
		m_receiverList = new Vector();

		m_msgQueMgr = new TBInMsgQueueMgr(this);
		m_msgQueMgr.start();

		// Created even when disabled, because requestStop() stops it.
		m_failOverThread = new TBFailOverRefresh(this);
		if (parms_ini.enableFailOver > 0)
		{
			m_failOverThread.start();
		}
	}

	/**
	 * Subscribes the subject on the first command channel that answers with publishers,
	 * and joins each of them.
	 * @param subject Subject to which to subscribe
	 * @param refreshInterval Interval at which subscription needs to be stored
	 * @return True if successful, False otherwise
	 */
	public synchronized boolean subscribe(String subject, long refreshInterval) throws TBPubSubException
	{
		if (commandChannelListCheck("Subscribe") == false)
		{
			return false;
		}

		subject = subject.toUpperCase();

		for (int i = 0; i < m_serverList.size(); i++)
		{
			int reached = joinPublishers(subject, (TBCommandChannel) m_serverList.get(i));
			if (reached < 0)
			{
				continue;
			}
			// The first channel that answers with publishers holds the subject.
			if (reached == 0)
			{
				m_lgr.info("TBP2PSubscriber: Subscribe failed, no publisher reached for " + subject);
				return false;
			}

			TBSubscriptionListEntry entry = m_subscriptionList.add(subject, refreshInterval);
			entry.serverIndex = i;
			return true;
		}

		m_lgr.info("TBP2PSubscriber: Subscribe failed, no publisher found for " + subject);
		return false;
	}

	/**
	 * Subscribes each subject of the list
	 * @param subjectList Vector of subjects
	 * @return True if every subject was subscribed, false otherwise
	 */
	public synchronized boolean subscribeAll(Vector subjectList) throws TBPubSubException
	{
		boolean retStatus = true;
		for (int i = 0; i < subjectList.size(); i++)
		{
			if (subscribe((String) subjectList.get(i)) == false)
			{
				retStatus = false;
			}
		}
		return retStatus;
	}

	/**
	 * Checks each command channel for fail over, leaves the publishers of a server that
	 * has become the backup, and sends the subscribe command again for the subjects, so
	 * that the publishers of the new primary are joined. The subscription list is not changed.
	 * @param subjectList Vector of subjects
	 * @return True if every subject was subscribed again, false otherwise
	 */
	public synchronized boolean refreshSubscriptions(Vector subjectList)
	{
		TBCommandChannel commandChannel;

		for (int i = 0; i < m_serverList.size(); i++)
		{
			commandChannel = (TBCommandChannel) m_serverList.get(i);
			commandChannel.checkForFailOver();

			// Receivers are set on the primary, so after a swap theirs is now the backup.
			for (int j = m_receiverList.size() - 1; j >= 0; j--)
			{
				TBP2PReceiver receiver = (TBP2PReceiver) m_receiverList.get(j);
				if (receiver.getCommandChannelIP().equals(commandChannel.getBackupIP())
						&& receiver.getCommandChannelPort().equals(commandChannel.getBackupPort()))
				{
					m_lgr.info("TBP2PSubscriber: Leaving publisher IP:" + receiver.getIPAddress()
							+ ", Port:" + receiver.getPort() + " after fail over");
					receiver.requestStop();
					m_receiverList.remove(j);
				}
			}
		}

		boolean retStatus = true;
		for (int i = 0; i < subjectList.size(); i++)
		{
			TBSubscriptionListEntry entry = m_subscriptionList.find((String) subjectList.get(i));
			if (entry == null || commandChannelListCheck(entry.serverIndex, "Refresh Subscriptions") == false)
			{
				continue;
			}
			commandChannel = (TBCommandChannel) m_serverList.get(entry.serverIndex);
			if (joinPublishers(entry.subject, commandChannel) < 1)
			{
				retStatus = false;
			}
		}
		return retStatus;
	}

	/**
	 * Stops the subscriber's threads and its P2P receivers
	 */
	public void requestStop()
	{
		super.requestStop();

		for (int i = 0; i < m_receiverList.size(); i++)
		{
			((TBP2PReceiver) m_receiverList.get(i)).requestStop();
		}
	}

	/**
	 * Sends the subscribe command for the subject to the command channel (and to its backup
	 * when active), and starts a receiver for each publisher of the reply not yet joined.
	 * @return -1 if the channel answered with no publisher, otherwise the number of publishers reached
	 */
	private int joinPublishers(String subject, TBCommandChannel commandChannel)
	{
		StringBuffer strbufCommand = new StringBuffer();
		strbufCommand.append("return [tb_subscribe ");
		strbufCommand.append(escapeSubject(subject));
		strbufCommand.append(" [tb_pubhandle ");
		strbufCommand.append(m_subType);
		strbufCommand.append(" ");
		strbufCommand.append(escapeSubject(subject));
		strbufCommand.append("]]");

		StringBuffer response = new StringBuffer();
		Vector pubList = new Vector();
		if (commandChannel.executeQuery(new String(strbufCommand), response) == false
				|| getDataAsVector(response, pubList, '{', '}') == 0)
		{
			return -1;
		}

		int reached = 0;
		for (int i = 0; i < pubList.size(); i++)
		{
			TBPubInfo pubInfo = (TBPubInfo) pubList.get(i);
			TBP2PReceiver receiver = null;
			for (int j = 0; j < m_receiverList.size() && receiver == null; j++)
			{
				TBP2PReceiver existing = (TBP2PReceiver) m_receiverList.get(j);
				if (existing.getIPAddress().equals(pubInfo.fIP) && existing.getPort() == pubInfo.fPort)
				{
					receiver = existing;
				}
			}

			if (receiver == null)
			{
				receiver = new TBP2PReceiver(pubInfo.fIP, pubInfo.fPort, this, m_clientID);
				if (receiver.isValid() == false)
				{
					continue;
				}
				receiver.setCommandChannel(commandChannel, 0);
				receiver.start();
				m_receiverList.add(receiver);
			}
			reached++;
		}

		if (commandChannel.isBackupServerActive() == true)
		{
			commandChannel.executeQuery(new String(strbufCommand), new StringBuffer(), 1);
		}
		return reached;
	}
}
