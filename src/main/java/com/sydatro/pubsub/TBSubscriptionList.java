package com.sydatro.pubsub;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Subjects are keyed by their upper-case form, so "abc" and "ABC" share one entry. Each add raises
 * its refCount, and remove drops the entry only when that count reaches zero.
 */
class TBSubscriptionList  
{
	/////////////////////////////
	// Data Members
	/////////////////////////////
	
private Hashtable m_entries;
  	private Logger m_lgr;
   	private TBPubSubParams parms_ini; 
	
	/* Constructor inits hash table and itself */
	/////////////////////////////////////////
	// Constructors
	/////////////////////////////////////////
	public TBSubscriptionList()
	{
		m_entries = new Hashtable();	
		m_lgr = Logger.getLogger("TBSubscriptionList");
		parms_ini = TBPubSubParams.getInitValues();
	}
	
	////////////////////////
	// Functionalities
	////////////////////////
	public synchronized void loadFromFile(String fname) throws FileNotFoundException, TBPubSubException, IOException {
		
		// Get input file if name given valid.
		if ((fname == null) || (fname.length() == 0) || (fname.equalsIgnoreCase("nul")))
			throw new IllegalArgumentException ("TBSubscriptionList: No File Name given for PubList");
		
		BufferedReader reader = new BufferedReader(new FileReader(fname));

		if (reader == null) {
			throw new TBPubSubException("TBSubscriptionList: Error while opening file " + fname);
			
		}


		try {
			String line;
			line = reader.readLine();
			while(line != null) {
				// Only zero-length lines are skipped. A whitespace-only line reaches fillInData and
				// becomes a subject.
				if (line.length() < 1) {
					// empty lines allowed, but not processed
					line = reader.readLine();
					continue;
				}
				if (fillInData(line) < 0) {
					throw new TBPubSubException("TBSubscriptionList: Error while loading PubList");
				}
				line = reader.readLine();
			}
		} finally {
			reader.close();
		}
	}
	
	/**
	 * Find a subscription as an entry
	 * @param subject	The subject to subscribe to
	 * @return	null if not found, otherwise the matching entry
	 */
	public TBSubscriptionListEntry find(String subject) {

		return (TBSubscriptionListEntry)m_entries.get(subject.toUpperCase());
	}
	
	public synchronized TBSubscriptionListEntry add(String subject)  {
		return add(subject, TBPubSubParams.LONG_MAX/1000);
	}
	public synchronized TBSubscriptionListEntry add(String subject, long duration) {

		return createEntry(subject, duration);
	}
	public synchronized TBSubscriptionListEntry add(String subject, long duration, long refCount, long lastRefresh)
	{
		return createEntry(subject, duration, refCount, lastRefresh);
	}

	public synchronized int refresh(String subject) {

		TBSubscriptionListEntry entry = (TBSubscriptionListEntry)m_entries.get(subject.toUpperCase());
		if (entry != null) {
			// A zero count means every holder has removed it, so the leftover entry is dropped and
			// the call still reports it as found (1).
			if (entry.refCount == 0) {
				m_entries.remove(subject.toUpperCase());
			}

			else {
				// With refreshReqdFlag at 0, an overdue entry is removed here instead of being
				// given a new timestamp.
				if((parms_ini.refreshReqdFlag == 0) && (logRefreshFail(entry) == -1)) {		
					return -1;
				}
				entry.lastRefresh = System.currentTimeMillis();
			}
			return 1;
		}
		// if entry does not exist in Hash table, return 0.
		return 0;
	}
	
	public synchronized int refreshAll() {
		
		if(parms_ini.refreshReqdFlag == 0)
			return 1;

		int result = 1;
		Enumeration e;
		e = m_entries.elements();
		while (e.hasMoreElements()) {
			TBSubscriptionListEntry entry = (TBSubscriptionListEntry)e.nextElement(); 
			// An entry still within its interval just gets a new timestamp. An overdue one goes to
			// logRefreshFail, which removes it, and the scan goes on to the later entries; the
			// result is then -1.
			if((((System.currentTimeMillis()-entry.lastRefresh)/2000) <= entry.refreshInterval) || (logRefreshFail(entry) !=-1)) {
				entry.lastRefresh = System.currentTimeMillis();
			}
			else {
				result = -1;
			}
		}
		return result;
	}

	private int logRefreshFail(TBSubscriptionListEntry entry){
		
		long currentTime = System.currentTimeMillis();
		/* Elapsed time is counted in units of 2000 msecs. */
		if (((currentTime - entry.lastRefresh)/2000) > entry.refreshInterval) {
		   StringBuffer s = new StringBuffer();
		   s.append("TBSubscriptionList:Clients did not refresh subscription for ");
		   s.append(entry.subject);
           s.append(" in time, LastRefresh:");
		   s.append(entry.lastRefresh);
		   s.append(", Now:");
		   s.append(currentTime);
		   s.append(", RefreshInterval:");
		   s.append(entry.refreshInterval);
		   m_lgr.info(s.toString());
		   m_lgr.info("TBSubscriptionList:Deleting subject " + entry.subject +" from the subscription list");
		   // The entry is dropped whatever its refCount, so a subject added more than once goes too.
		   m_entries.remove(entry.subject);
		   return -1;			
		}
		return 0;
	}
	
					
	public synchronized int remove(String subject) {
		TBSubscriptionListEntry e = find(subject);
		if (e != null) {
			e.refCount--;

			if (e.refCount == 0)
			{
				m_entries.remove(subject.toUpperCase());
			}
			return 1;
		}
		return 0;
	}
	
	public synchronized void removeAll()  {
		m_entries.clear();
	}
	
	public long size() { return m_entries.size(); }
	
	/**
	 * Return Array of subscription list
	 * @param	the vector to hold the subscription list
	 * @param	the server index (-1 for all servers)
	 * @return	true if there are subscriptions associated with this server
	 */
	public synchronized boolean getSubjectList(Vector subList, int serverIndex) {
		
		boolean anyValues = false;
		TBSubscriptionListEntry entry = null;
		Set set = m_entries.entrySet();
		Iterator it = set.iterator();

		// The vector is cleared first, so it holds only this call's subjects. A serverIndex of -1
		// matches every entry.
		subList.clear();
			
		while(it.hasNext()) {
			entry = (TBSubscriptionListEntry)(((Map.Entry) it.next()).getValue());
			if (entry.serverIndex == serverIndex || serverIndex == -1)
				{
				subList.add(entry.subject);
				anyValues = true;
				}
		}
		return anyValues;
	}

	
	/**
	 * Return Array of subscription list
	 * @param	the vector to hold the subscription list
	 * @return	true if there are subscriptions
	 */
	public boolean getSubjectList(Vector subList) {
		
			return getSubjectList(subList, -1);
	}
	
	/**
	 * Fill in the data
	 * @param	line  the file format (subject,optional duration)
	 * @returns	1 when the line was processed
	 */
	protected int fillInData(String line) throws TBPubSubException {
		
		String parsedInput[] = line.split(",");
		int pos=0;

		// A line made only of commas splits into no fields.
		if (parsedInput.length == 0) {
			// skip lines without any fields
			return 1;
		}

		// A line starting with a comma has an empty subject and is rejected.
		if (parsedInput[pos].length() < 1) {
			throw new TBPubSubException("TBSubscriptionList: Improper file input: "+line);
		}

		long duration = 0;

		// "SUBJ,60" gives duration 60, while "SUBJ" or "SUBJ," leaves 0, which createEntry
		// replaces with the default. A non-numeric duration throws NumberFormatException.
		if (parsedInput.length > pos+1 && parsedInput[pos+1].length() > 0)
		  duration = Long.parseLong(parsedInput[pos+1]);

			createEntry(parsedInput[pos], duration);
		return 1;
	}

	private synchronized TBSubscriptionListEntry createEntry
	(
		String subject
	)  {
		return createEntry(subject, TBPubSubParams.LONG_MAX/1000);
	}

	private synchronized TBSubscriptionListEntry createEntry
	(
		String subject,
		long duration
	)  {
		TBSubscriptionListEntry entry = null;
		subject = subject.toUpperCase();
		entry = (TBSubscriptionListEntry)m_entries.get(subject);
		if (entry == null) {
			entry = new TBSubscriptionListEntry();
			entry.subject = subject;
			m_entries.put(subject, entry);
      }
		entry.duration = duration;
		// A duration of 0 means use the default: the configured duration if positive, otherwise
		// LONG_MAX/1000.
		if (entry.duration == 0)
		{
			if (parms_ini.duration > 0)
			  entry.duration = parms_ini.duration;
			else
			  entry.duration = TBPubSubParams.LONG_MAX/1000;
		}
		if(parms_ini.refreshInterval > 0) {
			entry.refreshInterval = parms_ini.refreshInterval;
		} else {
			entry.refreshInterval = TBPubSubParams.LONG_MAX/1000;
		}

		// Re-adding an existing subject restarts both timestamps as well as raising its count.
		entry.firstRefresh = System.currentTimeMillis();
		entry.lastRefresh = entry.firstRefresh;

		entry.refCount++;

		return entry;
	}

	private synchronized TBSubscriptionListEntry createEntry
		(String subject, long duration, long refCount, long lastRefresh)
	{
		TBSubscriptionListEntry entry;
		entry = createEntry(subject, duration);
		// These overwrite what createEntry just set, so the given refCount replaces the increment
		// rather than adding to it.
		entry.lastRefresh = lastRefresh;
		entry.refCount = refCount;
		return entry;
	}

}
