package com.sydatro.pubsub;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;
import java.util.logging.Logger;

public abstract class TBSubscriber extends Thread{

	Vector m_serverList;
	TBInMsgQueueMgr m_msgQueMgr;
	TBFailOverRefresh m_failOverThread;
	protected long m_subType;
	protected long m_refreshInterval;
	protected int m_pubSubFormat;
	TBSubscriptionList m_subscriptionList;
    protected TBPubSubParams parms_ini; 
    private volatile boolean m_StopThreadFlag = false;

	private AppCallback appcallback = null;
	private Logger m_lgr = null;
    
	/** Default Constructor
	 * 
	 *
	 */
	public TBSubscriber() {
		super("TBSubscriber");
		parms_ini = TBPubSubParams.getInitValues();
		m_subscriptionList = new TBSubscriptionList();
		// intialise the server list
		m_serverList = new Vector();
		for (int i = 0; i < parms_ini.numServers; i++) {
			TBCommandChannel commandChannel = 
			 new TBCommandChannel(parms_ini.serverIP[i], parms_ini.serverPort[i], parms_ini.backupServerIP[i], parms_ini.backupServerPort[i]);
			m_serverList.add(commandChannel); 
		}
		

		m_pubSubFormat = 0;
		// In seconds; run() multiplies by 1000, so 60 gives a 60000 ms sleep.
		m_refreshInterval = 60;
		
		m_lgr = Logger.getLogger("TBSubscriber");

		// start() is the last step so that the server list, interval and logger are set before
		// run() reads them; subclass constructors still complete after this point.
		if (parms_ini.refreshReqdFlag > 0) {
			start();
		}
	}
    
    /**
     * Used to register the callback. A new registration replaces the previous one.
     * @param acb Callback class that implements the callback or an existing subclassed AppCallback
     * @see AppCallback
     */
	public void registerCallback(AppCallback acb) {
		// Passing null removes the callback, after which messages that arrive are dropped in
		// sendToClients.
		appcallback = acb;	
	}

	/**
	 * Equivalent to subscribe(subject, TBPubSubParams.LONG_MAX / 1000).
	 * @param subject Subject to which to subscribe
	 * @return true if successful, false otherwise
	 */
	public boolean subscribe(String subject) throws TBPubSubException{
		return subscribe(subject, TBPubSubParams.LONG_MAX/1000);
	}
	
	/**
	 * Checks if the subscription limit is exceeded. If not, it subscribes for new subject<BR> 
	 * Subscribes new subject. Subscriptions are refreshed every refreshInterval seconds
	 * @param subject Subject to which to subscribe
	 * @param refreshInterval Interval at which subscription needs to be stored
	 * @return True if successful, False otherwise
	 * @exception TBPubSubException Check Cause in excepttion for details
	 */
	public abstract boolean subscribe(String subject, long refreshInterval) throws TBPubSubException;
	
	public abstract boolean subscribeAll(Vector subjectList) throws TBPubSubException;
	
	/**Subscribes all the subjects specified in the file.
	 * Only the first comma separated field of each line is used as the subject.
	 * @param pubFileName File Name to be loaded
	 * @return True if successful, false otherwise
	 * @exception TBPubSubException Check Cause in excepttion for details
	 */
	public synchronized boolean subscribeAll(String pubFileName) throws TBPubSubException
	{
		Vector subjectList = new Vector();
		
		try
		{
			loadSubjectsFromFile(pubFileName, subjectList);
 
		}
		catch (FileNotFoundException fne)
		{
			throw new TBPubSubException("TBSubscriber: File error in SubscribeAll", fne) ;
        }
		catch(IOException ie)
		{
			throw new TBPubSubException("TBSubscriber: IO error in SubscribeAll", ie) ;
		}

		
		return subscribeAll(subjectList);
	}
	
	/** Subscribe subjects specified in string separated by delimiter
	 * @param subjectList String containing subjects separated by delimiter
	 * @param delimiter Delimiter
	 * @return Ttrue if successful, false otherwise
	 * @exception TBPubSubException Check Cause in excepttion for details
	 */
	public synchronized boolean subscribeByList(String subjectList, String delimiter) throws TBPubSubException {

        Vector vSubjectList = new Vector(); 
		// The delimiter is used as a regular expression, so characters such as "|" or "." must be
		// escaped to be taken literally.
		String szSubjectList[] = subjectList.split(delimiter);
		for (int i = 0; i < szSubjectList.length; i++) {
			vSubjectList.add(szSubjectList[i]);
		}
	
		return subscribeAll(vSubjectList);
		
	}

    /** Check if command channel present
     * 
     * @param OpName Operation Name
     * @return True if present, false otherwise
     */
	protected boolean commandChannelListCheck(String OpName)
	{
		if (m_serverList.isEmpty() == true) 
		{
			m_lgr.info(OpName + " failed, no command channels specified");
			return false;
		};
		return true;
	}
	
    /** Check if command channel present
     * @param index Command channel Index
     * @param OpName  Operation Name
     * @return True if present, false otherwise
     */
    protected boolean commandChannelListCheck(int index, String OpName)
    {
        if (m_serverList.size() <= index )
        {
            m_lgr.info(OpName + " failed, command channel not present");
            return false;
        }
        return true;
    }
    
	/**
	 * Removes the subject from the subscription list and sends the
	 *  unsubscribe command to the command channel holding the subject.
	 * @param subject Subject name
	 * @return True if successful, false otherwise
	 */
	public synchronized boolean unsubscribe(String subject)
	{
		if (commandChannelListCheck("Unsubscribe") == false)
		{
			return false;
		}
		
		// Lookups and the command use the upper-cased subject, so mixed-case input matches the
		// same entry.
		subject = subject.toUpperCase();

		// The entry is fetched before removal so its serverIndex is still available to route the
		// command afterwards.
		TBSubscriptionListEntry entry = m_subscriptionList.find(subject);
		
		if (entry == null)
		{
			return false;
		}
		
		if (m_subscriptionList.remove(subject) < 1)
		{
			return false;
		}
		
		
		StringBuffer strbufCommand = new StringBuffer();
		strbufCommand.append("return [tb_unsubscribe ");
		
		// The subject is escaped in both places it appears; "$X" with m_subType 3 gives:
		// return [tb_unsubscribe \$X [tb_pubhandle 3 \$X]].
		strbufCommand.append(escapeSubject(subject));
		strbufCommand.append(" [tb_pubhandle ");
		strbufCommand.append(m_subType);
		strbufCommand.append(" ");
		strbufCommand.append(escapeSubject(subject));
		strbufCommand.append("]]");
	
		
		
		return execQueryOnChannel(new String(strbufCommand), "Unsubscribe", entry.serverIndex);
	
	}
	
	
	/**
	 * Subjects that are not subscribed are skipped. Matches are removed locally before anything is
	 * sent. The same command goes to every channel, and true is returned whatever the channels
	 * reply.
	 */
	public synchronized boolean unsubscribeByList(String subjectList, String delimiter)
	{

		// An empty subscription list counts as success even when no channel exists.
		if (m_subscriptionList.size() < 1)
		{
			return true;
		}
		
		if (m_serverList.size() == 0)
		{			
			m_lgr.warning("TBSubscriber: UnsubscribeByList failed, no command channels specified");
            return false;
		}
		
		StringBuffer subjectInfo = new StringBuffer(); 
	
		String szSubjectList[] = subjectList.split(delimiter);
		
		for (int i = 0; i < szSubjectList.length; i++)
		{
			
			String subject = szSubjectList[i].toUpperCase();
			if (m_subscriptionList.find(subject) != null)
			{
				subjectInfo.append(escapeSubject(subject));
				subjectInfo.append(" ");
				
				m_subscriptionList.remove(subject);
			}
		}

		

		StringBuffer strbufCommand = new StringBuffer();
		
		strbufCommand.append("return [tb_unsubscribeall ");
		strbufCommand.append(m_subType);
		strbufCommand.append(" [list ");
		strbufCommand.append(subjectInfo);
		strbufCommand.append(" ]]");
		
		
		// Channel results are logged by execQueryOnChannel but do not change the return value.
		for (int i = 0; i < m_serverList.size(); i++)
		{
			execQueryOnChannel(new String(strbufCommand), "UnsubscribeByList", i);
		}

		return true;
		
	}


	
	/**
	 * Unsubscribes all the subscribed subjects 
	 * @return True if successful, false otherwise
	 */
	public synchronized boolean unsubscribeAll()
	{

		if (m_subscriptionList.size() < 1)
		{
			return true;
		}
		
		if (m_serverList.size() == 0) 
		{
			m_lgr.warning("TBSubscriber: UnsubscribeAll failed, no command channels found");
			return false;
		}

	
		// Each channel receives only the subjects recorded against its own index.
		for (int i = 0; i < m_serverList.size(); i++)
		{
            unsubscribeAllOnServer(i);
		}

		return true;
		

	}
	
	/** Unsubscribe all the subjects on specified server
	 * @param serverIndex Index of server on which all the subjects are to be unsubscribed
	 * @return True if successful, false otherwise
	 */
    public synchronized boolean unsubscribeAllOnServer(int serverIndex)
    {

        // Only emptiness is checked here; serverIndex must still be below the channel count,
        // because execQueryOnChannel looks the channel up by index.
        if (commandChannelListCheck("Unsubscribe All") == false)
        {
            return false;
        }
        
        StringBuffer subjectsOnServer = new StringBuffer();
        
        Vector subjectList = new Vector();
        // The subjects are copied into a separate vector first, so entries can be removed from the
        // subscription list inside the loop.
        m_subscriptionList.getSubjectList(subjectList, serverIndex);        
        
        for (int i = 0; i < subjectList.size(); i++)
        {
            String sub = (String) subjectList.get(i);
            subjectsOnServer.append(escapeSubject(sub.toUpperCase()));
            subjectsOnServer.append(" ");
            m_subscriptionList.remove(sub);
            
            
        }
        


        StringBuffer strbufCommand = new StringBuffer();
		
        strbufCommand.append("return [tb_unsubscribeall ");
        strbufCommand.append(m_subType);
        strbufCommand.append(" [list ");
        strbufCommand.append(subjectsOnServer);
        strbufCommand.append(" ]]");

        execQueryOnChannel(new String(strbufCommand), "Unsubscribe All", serverIndex);
        return true;

    }
	
    private void LogOpFailed(String OpName, String IP, int Port, StringBuffer OpMsg)
    {
        StringBuffer LogMsg = new StringBuffer();
        LogMsg.append("TBSubscriber: ");
        LogMsg.append(OpName);        
        LogMsg.append(" Failed, IP:");
        LogMsg.append(IP);
        LogMsg.append(", Port:");
        LogMsg.append(Port);
        LogMsg.append(", ");
        LogMsg.append(OpMsg);
        m_lgr.info(LogMsg.toString());
    }

    /**
     * Puts a backslash before each character that the server's command language reads as syntax
     * ($, brackets, braces, quotes, semicolons, backslashes, white space), so the subject is sent
     * as one literal word: "A[1]" gives A\[1\].
     */
    protected static String escapeSubject(String subject)
    {
        return subject.replaceAll("([\\\\\\[\\]{}$\";\\s])", "\\\\$1");
    }
	
	
	
	
	/**
	 * Adds command channel to the server list 
	 *@param IP IP address to which the Primary (Active) command channel can write to. While creating the connection it is 
	 * translated to IP address by the system
	 * @param Port Port number of the Primary (Active) command channel 
	 * @param BackupIP IP address to which the Backup (Passive) command channel can write to. While creating the connection it is 
	 * translated to IP address by the system	
	 * @param BackupPort Port number of the Backup (Passive) command channel 
	 *
	 * @return true if successful in adding command channel , false otherwise(already exists).
	 */
	public synchronized boolean addCommandChannel(String IP, int Port, String BackupIP, int BackupPort)
	{
        TBCommandChannel commandChannel;
		// Duplicates are detected by primary IP alone, ignoring the port; the backup IP is
		// compared only when one is given.
		for (int i = 0; i < m_serverList.size(); i++)
		{
			commandChannel = (TBCommandChannel) m_serverList.get(i);
			if (commandChannel.getIP().equals(IP) == true)
			{
				return false;
			}
			
			if ((BackupIP != null) && (BackupIP.equals(commandChannel.getBackupIP()) == true))
			{
				return false;
			}
		}

		commandChannel = new TBCommandChannel(IP, Port, BackupIP, BackupPort);
		m_serverList.add(commandChannel);
	

		return true;
	}
	
	/**
	 * Adds command channel to the server list without Backup (Passive) command channel 
	 *@param IP IP address to which the Primary (Active) command channel can write to. While creating the connection it is 
	 * translated to IP address by the system	
	 * @param Port Port number of the Primary (Active) command channel 
	 *
	 * @return true if successful in adding command channel , false otherwise(already exists).
	 */
	public synchronized boolean addCommandChannel(String IP, int Port)
    {
	    return addCommandChannel(IP, Port, null, 0);
    }
	
	
	/**
	 * Remove command channel from the server list 
	 *@param IP IP address to which the Primary (Active) command channel can write to. While creating the connection it is 
	 * translated to IP address by the system	
	 * @param Port Port number of the Primary (Active) command channel
	 * @param BackupIP IP address to which the Backup (Passive) command channel can write to. While creating the connection it is 
	 * translated to IP address by the system	
	 * @param BackupPort Port number of the Backup (Passive) command channel 
	 *
	 * @return true if successful in removing command channel , false otherwise(doesnt exists).
	 */
	public synchronized boolean removeCommandChannel(String IP, int Port, String BackupIP, int BackupPort)
	{
		TBCommandChannel commandChannel;

        for (int i = 0; i < m_serverList.size(); i++)
        {
            commandChannel = (TBCommandChannel) m_serverList.get(i);
            if (commandChannel.getIP().equals(IP) == true)
            {
                if ((commandChannel.getPort() != Port))
                {
                    continue;
                }
                
                // the channel is kept only when a backup IP is given and neither backup IP nor backup port match
                boolean BackupMatchFlag = true;
                if ((BackupIP != null) && (BackupIP.equals(commandChannel.getBackupIP()) == false)
                        && (new Integer(BackupPort).equals(commandChannel.getBackupPort()) == false))
                {
                    BackupMatchFlag = false;
                }
                
                if (BackupMatchFlag == true)
                {
                    // This must run before the channel is removed, since it addresses the channel
                    // by index i.
                    unsubscribeAllOnServer(i);
                
                    m_serverList.remove(i);

                    // The subjects of the later channels follow them down one index.
                    Vector subjectList = new Vector();
                    m_subscriptionList.getSubjectList(subjectList);
                    for (int j = 0; j < subjectList.size(); j++)
                    {
                        TBSubscriptionListEntry entry = m_subscriptionList.find((String) subjectList.get(j));
                        if (entry != null && entry.serverIndex > i)
                        {
                            entry.serverIndex--;
                        }
                    }
	            
                    return true;
                }
            }
        }
        
		return false;
	}

	/**
	 * Remove command channel from the server list 
	 *@param IP IP address to which the Primary (Active) command channel can write to. While creating the connection it is 
	 * translated to IP address by the system	
	 * @param Port Port number of the Primary (Active) command channel
	 *
	 * @return true if successful in removing command channel , false otherwise(exists).
	 */
	public synchronized boolean removeCommandChannel(String IP, int Port)
	{
	    return  removeCommandChannel(IP, Port, null, 0);
	}

	
	
    protected synchronized boolean execQueryOnChannel(String activeChannelQuery, String opName, int serverIndex)
    {
        // The same query is sent to the primary and, if active, the backup channel.
        return execQueryOnChannel(activeChannelQuery, activeChannelQuery, opName, serverIndex);
    }

    protected synchronized boolean execQueryOnChannel(String activeChannelQuery, String backupChannelQuery, String opName, int serverIndex)
    {
        StringBuffer Result = new StringBuffer();
        TBCommandChannel commandChannel = (TBCommandChannel) m_serverList.get(serverIndex);
        // The return value reflects only the primary channel. Result is reused for the backup
        // query, so each failure log shows the reply of the query that failed.
        boolean retStatus = commandChannel.executeQuery(activeChannelQuery, Result);
        if (retStatus == false)
        {
            LogOpFailed(opName, commandChannel.getIP(), commandChannel.getPort(), Result);
        }
        
        // check for backup server
        if ((commandChannel.isBackupServerPresent() == true) && (commandChannel.isBackupServerActive() == true))
        {
            if (commandChannel.executeQuery(backupChannelQuery, Result, 1) == false)
            {
                LogOpFailed(opName, commandChannel.getBackupIP(), commandChannel.getBackupPort(), Result);
            }
        }
        
        return retStatus;
    }
	
    /**
     * Each row must hold at least four space-separated fields, and the third and fourth must be
     * numeric, or an exception propagates. The count returned includes any entries that were
     * already in result, since result is not cleared.
     */
    protected long getDataAsVector(StringBuffer pubList, Vector result, char rowStartChar, char rowEndChar)
    {
        
        if (pubList.length() == 0)
        {
            return 0;
        }
        
        
        int StartPos = 0;
        
        
        StringBuffer pubRow = new StringBuffer();
        StartPos = 0;
        while (true)
        {
            
            StartPos = getNextRow(pubList, StartPos, pubRow, rowStartChar, rowEndChar);
            if (StartPos == -1)
            {
                break;
            }
            
            
            // each row holds: subject IP port refreshInterval
            TBPubInfo entry = new TBPubInfo();
            String pubValue[] =  pubRow.toString().split(" ");
            entry.fSubject = pubValue[0];
            entry.fIP =  pubValue[1];
            entry.fPort =  Integer.parseInt(pubValue[2]);
            entry.fRefreshInterval =  Long.parseLong(pubValue[3]);
            result.add(entry);
        }
        
        return result.size();
        
    }
    
    /**
     * Returns the index of the closing character, which the caller passes back as the next search
     * offset. Result is overwritten, not appended to. For "{A 1 2 3}{B 4 5 6}" from offset 0 it
     * returns 8 and sets Result to "A 1 2 3".
     */
    private int getNextRow(StringBuffer Source, int Offset, StringBuffer Result, char rowStartChar, char rowEndChar)
    {

        int StartCharPos = Source.indexOf(String.valueOf(rowStartChar), Offset);
        if (StartCharPos == -1)
        {
            return -1;
        }
        
        String rowEndStr = String.valueOf(rowEndChar);
        int EndCharPos = Source.indexOf(rowEndStr, StartCharPos);
        if (EndCharPos == -1)
        {
            return -1;
        }

        // if the closing char directly follows an opening char, look for the next closing char
        while (Source.charAt(EndCharPos - 1) == rowStartChar)
        {
            // update the position and check for again
            EndCharPos = Source.indexOf(rowEndStr, EndCharPos + 1);
            if (EndCharPos == -1)
            {
                return -1;
            }
        }
        Result.replace(0, Result.length(), Source.substring(StartCharPos + 1, EndCharPos));
       
    
    
        return EndCharPos;
    }


	
	/**
	 * Refresh the specified subject
	 * @return True if successful, false otherwise
	 */
	public synchronized boolean refresh(String subject)
	{

		if (commandChannelListCheck("Refresh") == false)
		{
			return false;
		}
		
		subject = subject.toUpperCase();
		
		TBSubscriptionListEntry entry = m_subscriptionList.find(subject);
		
		if (entry == null)
		{
			return false;
		}
		
		if (m_subscriptionList.refresh(subject) < 1)
		{
			return false;
		}
		
		
		StringBuffer strbufCommand = new StringBuffer();
		strbufCommand.append("return [tb_refresh  ");
		
		strbufCommand.append(escapeSubject(subject));
		strbufCommand.append(" [tb_pubhandle ");
		strbufCommand.append(m_subType);
		strbufCommand.append(" ");
		strbufCommand.append(escapeSubject(subject));
		strbufCommand.append("]]");
		

        return execQueryOnChannel(new String(strbufCommand), "Refresh", entry.serverIndex);
	
	}
	
	/**
	 * Refresh all the subscribed subjects
	 * @return True if successful, false otherwise
	 */
	public synchronized boolean refreshAll() {
        
        int i, j;

        if ( commandChannelListCheck("Refresh All") == false)
        {
            return false;
        }
        
        // Returns false when nothing is subscribed; the refresher thread ignores the result and
        // simply sleeps again.
        if (m_subscriptionList.size() == 0)
        {
            return false;
        }

        // reset refresh time of all the subscriptions
        if (m_subscriptionList.refreshAll() < 1)
        {
            return false;
        }
        
        StringBuffer subjectsOnServer = new StringBuffer();

        Vector subjectList = new Vector();
        
        for (j = 0; j < m_serverList.size(); j++)
        {
            
            //generate subjectlist for this serverindex
            subjectList.clear();
            // Both buffers are reused for every channel, so they are reset before each pass.
            subjectsOnServer.setLength(0);
            m_subscriptionList.getSubjectList(subjectList, j);
            

            // the subjects are escaped as in the other commands.
            for (i = 0; i < subjectList.size(); i++)
            {    
                
                subjectsOnServer.append(escapeSubject(((String) subjectList.get(i)).toUpperCase()));
                subjectsOnServer.append(" ");
            }
        
            
            StringBuffer cmdstr = new StringBuffer();
            cmdstr.append("return [tb_refreshall  ");
            cmdstr.append(m_subType);
            cmdstr.append(" [list ");
            cmdstr.append(subjectsOnServer);
            cmdstr.append("  ]]");

            execQueryOnChannel(new String(cmdstr), "Refresh All", j);
       
        
        }

        m_lgr.info("TBSubscriber: Sent RefreshAll command");
        return true;
    }

	public abstract boolean refreshSubscriptions(Vector subjectList);
	
	TBSubscriptionList getSubscriptionList()
    {
	    return m_subscriptionList;
    }
	
	public void sendToClients(String rawMessage, String subject, String data)
	{
		if (appcallback != null) {
			appcallback.callback(rawMessage, subject, data);
		}
		
	}
	
	/**
	 * m_msgQueMgr must be set before the first message arrives, because it is not assigned in this
	 * class.
	 */
	public synchronized void addMessage(String message)
	{
		m_msgQueMgr.add(message);
	}

    
    
    private String[] SplitMessage(String message) throws TBPubSubException
    {

        String SplitData[] =  message.split(",");

        // At least two fields are required and neither of the first two may be empty.
        if (SplitData.length < 2 || SplitData[0].length() == 0 || SplitData[1].length() == 0)
        {
            throw new TBPubSubException("TBSubscriber:Message with insufficient no of tokens - " + message);
        }

        return SplitData;
        
    }

    private String getPubData(String message, String SplitData[]) throws TBPubSubException
    {
        // Field 8 is read below, so at least nine comma-separated fields are required.
        if (SplitData.length < 9)
        {
            throw new TBPubSubException("TBSubscriber:Message with insufficient no of tokens - " + message);
        }

        int headerLen;
        int pubDataLength;
        try
        {
            headerLen = Integer.parseInt(SplitData[0]);
            pubDataLength = Integer.parseInt(SplitData[8]);
        }
        catch (NumberFormatException nfe)
        {
            throw new TBPubSubException("TBSubscriber:Message with invalid header - " + message, nfe);
        }

        // Because headerLen is capped at the message length, the sum on the next line
        // cannot overflow.
        if (headerLen < 0 || pubDataLength < 0 || headerLen > message.length())
        {
            throw new TBPubSubException("TBSubscriber:Message with invalid data position - " + message);
        }

        // The data begins 15 characters past the header length in field 0 (1 + 4 + 8 + 1 + 1); with
        // a field 0 of 20, data starts at index 35, and a length of 10 in field 8 returns characters
        // 35 to 44.
        int dataStartPos = headerLen + 1 + 4 + 8 + 1 + 1;
        // The length is compared against the remaining characters rather than added to
        // dataStartPos, so a large length cannot overflow int and the substring always stays
        // within the message.
        if (dataStartPos > message.length() || pubDataLength > message.length() - dataStartPos)
        {
            throw new TBPubSubException("TBSubscriber:Message with invalid data length - " + message);
        }

        return message.substring(dataStartPos, dataStartPos + pubDataLength);
    }


	/** Process raw message and send it to clients
	 * 
	 * @param message Raw message received
	 * @return 1 if sent to clients, 0 if the subject is not subscribed, -1 on a malformed message
	 */
	public int processMessage( String message)
	{
		
        
        // String.split drops trailing empty fields, so "ABC,1,2,," yields three fields and the
        // data rebuilt below is "1,2".
        String SplitData[] =  message.split(",");

        if (SplitData.length < 2 || SplitData[0].length() == 0 || SplitData[1].length() == 0)
        {
            m_lgr.warning("Message with insufficient no of tokens: " + message);
            
            return -1;
        }

        StringBuffer data = new StringBuffer();

        String subject;

        // With format 1 the subject is the second field; with any other format it is the first.
        if (m_pubSubFormat == 1)
        {
            subject = SplitData[1];
        }
        else
        {
            subject = SplitData[0];
        }
        // check if the message is for subscribed subject
        TBSubscriptionList pubSubs = getSubscriptionList();

        // The lookup is made while holding the subscription list's monitor; the callback below
        // runs outside both that monitor and this object's monitor.
        synchronized (m_subscriptionList)
        {
            if (pubSubs == null)
            {
                return 0;
            }
            
            if (pubSubs.find(subject) == null)
            {
                return 0;
            }
        }

        // extract data values from the message
        // Returns -1 if the format-1 header fields cannot be parsed or point outside the message;
        // the callback is not called in that case.
        if (m_pubSubFormat == 1)
        {
            try
            {
                data.append(getPubData(message, SplitData));
            }
            catch (TBPubSubException e)
            {
                m_lgr.warning("Malformed message: " + message);
                
                return -1;
            }
        }
        else
        {
            // Everything after the subject is rejoined with commas, so commas inside the data
            // survive apart from trailing ones.
            data.append(SplitData[1]);
            for (int i = 2; i < SplitData.length; i++)
            {
                data.append(",");
                data.append(SplitData[i]);
            }
        }
        
        // send to client
        sendToClients(message,subject, data.toString());
        
        return 1;
	}

	
	public int getSubject(String message, StringBuffer output) throws TBPubSubException
	{
		
		String SplitData [] = SplitMessage(message);

		StringBuffer subject;
		if (m_pubSubFormat == 1)
		{
			subject = new StringBuffer(SplitData[1]);
		}
		else
		{
			subject = new StringBuffer(SplitData[0]);
		}
		output.append(subject);
	
		return subject.length();

	}
	
	public int getData(String message, StringBuffer output) throws TBPubSubException
	{
		
		String SplitData [] = SplitMessage(message);

		StringBuffer str = new StringBuffer();
		if (m_pubSubFormat == 1)
		{
			// find length of data segment
			str.append(getPubData(message, SplitData));
		}
		else
		{
			str.append(SplitData[1]);
			for (int i = 2; i < SplitData.length; i++)
			{
				str.append(",");
				str.append(SplitData[i]);
			}
		}
					

		
		int retLength = str.length();
		output.append(str);
		
		return retLength; 
	
	}
	
	public int getSubjectSequenceNum(String message, StringBuffer output) throws TBPubSubException
	{
		
		String SplitData [] = SplitMessage(message);

		StringBuffer str = new StringBuffer();
		
		
		if (m_pubSubFormat == 1)
		{
			str.append(SplitData[2]);
		}
		else
		{
			// Only format 1 carries this field; every other format returns 0.
			return 0;		// this function valid in TBNEXT only
		}

		output.append(str);
		return (str.length());

	}
	
	public int getPublishSequenceNum(String message, StringBuffer output) throws TBPubSubException
	{
		String SplitData [] = SplitMessage(message);

		StringBuffer str = new StringBuffer();
		
		if (m_pubSubFormat == 1)
		{
			str.append(SplitData[3]);
		}
		else
		{
			return 0;		// this function valid in TBNEXT only
		}
		
		output.append(str);
		return (str.length());

	}
	
	public int getPublisherID(String message, StringBuffer output) throws TBPubSubException
    {

        String SplitData [] = SplitMessage(message);

        StringBuffer str = new StringBuffer();
		
		if (m_pubSubFormat == 1)
		{
			str.append(SplitData[4]);
		}
		else
		{
			return 0;		// this function valid in TBNEXT only
		}

		output.append(str);
		return (str.length());

    }

	public int getPublishTime(String message, StringBuffer output) throws TBPubSubException
    {
		String SplitData [] = SplitMessage(message);

		StringBuffer str = new StringBuffer();
		
		if (m_pubSubFormat == 1)
		{
			str.append(SplitData[5]);
		}
		else
		{
			return 0;		// this function valid in TBNEXT only
		}

		output.append(str);
		return (str.length());

    }

	public int getHeader(String message, StringBuffer output) throws TBPubSubException
    {
		String SplitData [] = SplitMessage(message);

		int headerLen;
		StringBuffer str = new StringBuffer();
		
		if (m_pubSubFormat == 1)
		{			
			try
			{
				headerLen = Integer.parseInt(SplitData[0]);
			}
			catch (NumberFormatException nfe)
			{
				throw new TBPubSubException("TBSubscriber:Message with invalid header - " + message, nfe);
			}
			// The test is written as length minus 5 so that 5 + headerLen cannot overflow; for a
			// 30-character message the largest accepted header is 25, giving characters 5 to 29.
			if (headerLen < 0 || headerLen > message.length() - 5)
			{
				throw new TBPubSubException("TBSubscriber:Message with invalid header length - " + message);
			}
			str.append(message.substring( 5, 5 + headerLen));
		}
		else
		{
			return 0;		// this function valid in TBNEXT only
		}

		output.append(str);
		return (str.length());

    }

    public int getTrailer(String message, StringBuffer output)
    {

        StringBuffer str = new StringBuffer();
		
		
        return (str.length());
        
    }
	private void loadSubjectsFromFile(String Filename, Vector subjectList) throws TBPubSubException, FileNotFoundException, IOException
	{
		// Empty names and "nul" in any letter case are rejected before the file is opened.
		if ((Filename == null) || (Filename.length() == 0) || (Filename.equalsIgnoreCase("nul")))
		{
			throw new IllegalArgumentException("TBSubscriptionList: No File Name given for PubList");
		}
		
        BufferedReader reader =  new BufferedReader(new FileReader(Filename));
       
		if (reader == null)
        
        {
            
            throw new TBPubSubException("TBSubscriptionList: Error while opening file " + Filename);
        }
		try
		{
			// The caller's vector is emptied, so it ends up holding only the subjects from this
			// file.
			subjectList.clear();
			m_lgr.info("Loading subject list from file " + Filename);
			
			String line = reader.readLine();
            while (line != null)
			{
                if (line.length() < 1)
				{
					line = reader.readLine();
					continue;
				}
                
				// A line made up only of commas splits into a zero-length array and is skipped;
				// otherwise the first field is taken as it stands, with no trimming.
				String sub[] = line.split(",");
                
				if (sub.length == 0)
				{
					line = reader.readLine();
					continue;
				}
                
                subjectList.add(sub[0]);
                line = reader.readLine();
			}
		}
		finally
		{
			reader.close();
		}
	}

	
	public void run()
	{
		m_lgr.info("TBSubscriber: Running Refresh Thread");
		
		// The flag is checked only after each sleep and refresh, so stopping can take up to one
		// full refresh interval.
		while(m_StopThreadFlag == false)
        {
            
            try
            {
                sleep(m_refreshInterval * 1000);
                refreshAll();
                
            }
            catch (InterruptedException e)
            {
                m_lgr.warning("TBSubscriber: Interrupt in refresher thread.");
                
            }
        
		}
		
		m_lgr.info("TBSubscriber: Exiting Refresher Thread");
        
	}
	
	/**
	 * Both m_msgQueMgr and m_failOverThread must be set before this is called, because neither is
	 * assigned in this class.
	 */
	public void requestStop()
	{
		
		m_msgQueMgr.requestStop();
		m_failOverThread.requestStop();
	
		m_StopThreadFlag = true;
		
		m_lgr.info("TBSubscriber: Stop request received.");

		
	}

		
	
}
