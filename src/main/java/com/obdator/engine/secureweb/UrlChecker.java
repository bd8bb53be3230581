package com.obdator.engine.secureweb;

import android.content.Context;

import com.obdator.engine.common.CloudComm;
import com.obdator.engine.common.CloudObjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Classifies one url: it normalizes it, then answers from the temporary ignore list, the user
 * ignore and block lists, the fixed exemption list, an hour-long result cache, and finally a cloud
 * lookup. m_url is written at the start of checkUrl and read by the inner checker, so it must be
 * set before delegation.
 */
final class UrlChecker
{
	public static final int URL_STATUS_ERROR = -1;					// Error, lookup failed.
	public static final int URL_STATUS_NOT_A_URL = 0;				// Not a url.
	public static final int URL_STATUS_KNOWN_BAD_PAGE = 1;			// Known bad page.
	public static final int URL_STATUS_KNOWN_BAD_DOMAIN = 2;		// Known bad domain.
	public static final int URL_STATUS_SUSPICIOUS = 3;				// Suspicious.
	public static final int URL_STATUS_UNKNOWN = 4;
	public static final int URL_STATUS_CLEAN = 5;
	public static final int URL_STATUS_PHISHING = 6;
	public static final int URL_STATUS_IN_IGNORE_LIST = 8;
	public static final int URL_STATUS_IN_BLOCK_LIST = 9;
	
	/** These URL's are exempted from checks. */
	private static final List<String> m_whitelist = Arrays.asList("downloads.vendor.example", "www.vendor.example", "vendor.example");

	private String m_url;

	private interface IUrlChecker
	{
		UrlCheckerResult checkUrl(Context context, int timeout);
	}

	
	private IUrlChecker m_urlChecker;
	
	public UrlChecker()
	{
		m_urlChecker = new BrcUrlChecker();
	}
	
	/**
	 * Defaults describe a clean url with reputation 100 and no categories. Early returns in
	 * checkUrl hand these back unchanged, or with only status changed.
	 */
	class UrlCheckerResult
	{
		public int status;
		public ArrayList<UrlCategory> categories;
		public int reputationIndex;
		public boolean a1cat;
		
		public UrlCheckerResult()
		{
			status = URL_STATUS_CLEAN;
			categories = new ArrayList<UrlCategory>();
			reputationIndex = 100;
			a1cat = false;
		}
	}
	
	class BrcUrlChecker implements IUrlChecker
	{
		private static final int BCSS_CAT_ID_UNCATEGORIZED = 0;
		private static final int BCSS_CAT_ID_PHISHING = 57;
		private static final int BCSS_CAT_ID_SPAM_URL = 71;
		private static final int BCSS_CAT_ID_MALWARE = 56;
		private static final int BCSS_CAT_ID_SPYWARE_OR_ADWARE = 59;
		
		private static final int MAX_BC_MALWARE_BCRI = 20;
		private static final int MAX_BC_SUSPICIOUS_BCRI = 40;
		private static final int MIN_BC_CLEAN_BCRI = 61;
		
		/**
		 * Every lookup outcome is cached, errors included. The cache read in the outer checkUrl
		 * ignores status -1, so a failed lookup is retried on the next call.
		 */
		@Override
		public UrlCheckerResult checkUrl(Context context, int timeout)
		{
			UrlCheckerResult result = makeRequest(context);
			
			synchronized(m_resultsCacheLock)
			{
				m_resultsCache.put(m_url, result);
				m_resultsAge.put(m_url, new Date().getTime());
			}
			
			return result;
		}

		/**
		 * A null response counts as a failed lookup and yields URL_STATUS_ERROR with the default
		 * reputation of 100. Categories are copied in response order; catString only feeds the log
		 * line.
		 */
		private UrlCheckerResult makeRequest(Context context)
		{
			CloudObjects.UrlLookupResponse response = CloudComm.lookupUrl(context, m_url);

			if(response == null)
			{
				return getErrorResponse();
			}
			
			UrlCheckerResult result = new UrlCheckerResult();
			result.reputationIndex = response.reputation;
			result.a1cat = (response.a1cat == 1);
			
			result.status = URL_STATUS_CLEAN;
			
			StringBuilder catString = new StringBuilder("");
			if (response.cats != null)
			{
				int i=0;
				for (CloudObjects.StradaUrlCategory item : response.cats)
				{
					result.categories.add(new UrlCategory(item.catid, item.conf));
					catString.append("category=");
					catString.append(result.categories.get(i).getCategoryId());
					catString.append(", confidence=");
					catString.append(result.categories.get(i).getConfidence());
					catString.append(",");
					++i;
				}
			}						
			result.status = summarizeUrlClassification(result);
			
			Log.d("UrlClassification: status=" + result.status + " a1cat=" + result.a1cat + " " + catString.toString() + " reputation=" + result.reputationIndex + " url=" + m_url);
			
			return result;
		}
		
		private UrlCheckerResult getErrorResponse()
		{
			UrlCheckerResult result = new UrlCheckerResult();
			result.status = URL_STATUS_ERROR;
			return result;
		}
		
		/**
		 * Reputation bands are 20 or less bad, 21..40 suspicious, 41..60 unknown, and 61 and up
		 * clean, before the category overrides below. E.g. 35 gives URL_STATUS_SUSPICIOUS and 50
		 * gives URL_STATUS_UNKNOWN.
		 */
		private int summarizeUrlClassification(UrlCheckerResult checkResult)
		{
			int status = URL_STATUS_UNKNOWN;
			int bcri = checkResult.reputationIndex;
			ArrayList<UrlCategory> categories = checkResult.categories;
			boolean primaryCategory = checkResult.a1cat;
			
			// A reputation of 0 or less with exactly one uncategorized, zero-confidence category
			// is read as not a url. This test runs ahead of the reputation bands.
			if ((bcri <= 0) && (categories != null && categories.size() == 1))
			{
				UrlCategory item = categories.get(0);
				
				if ((item.getCategoryId() == BCSS_CAT_ID_UNCATEGORIZED) && (item.getConfidence() == 0))
				{
					status = URL_STATUS_NOT_A_URL;
					return status;
				}
			}
				
			if (bcri <= MAX_BC_SUSPICIOUS_BCRI)
			{
				if (bcri <= MAX_BC_MALWARE_BCRI)
				{
					// a1cat decides between domain and page in the bad band.
					if (primaryCategory)
					{
						status = URL_STATUS_KNOWN_BAD_DOMAIN;
					}
					else
					{
						status = URL_STATUS_KNOWN_BAD_PAGE;
					}
				}
				else
				{
					status = URL_STATUS_SUSPICIOUS;
				}
				
				if (categories != null)
				{
					for (UrlCategory item : categories)
					{
						// In the low bands, category 57 replaces the band result with
						// URL_STATUS_PHISHING and ends the scan.
						if (item.getCategoryId() == BCSS_CAT_ID_PHISHING)
						{
							status = URL_STATUS_PHISHING;
							break;
						}
						if ((item.getCategoryId() == BCSS_CAT_ID_UNCATEGORIZED) && (item.getConfidence() == 0))
						{
							// Only at exactly 40 does an uncategorized, zero-confidence entry turn
							// suspicious into unknown. A later category 57 still overrides it.
							if (bcri == MAX_BC_SUSPICIOUS_BCRI) status = URL_STATUS_UNKNOWN;
						}
					}
				}
			}
			else
			{
				if (bcri >= MIN_BC_CLEAN_BCRI)
				{
					status = URL_STATUS_CLEAN;
				}
				else
				{
					status = URL_STATUS_UNKNOWN;
				}
								
				if (categories != null)
				{
					// Items are scanned in order and each match overwrites status, so the last
					// matching category decides. E.g. categories 57 then 56 end as a bad page or
					// domain, not phishing.
					for (UrlCategory item : categories)
					{
						
						if ((item.getCategoryId() == BCSS_CAT_ID_MALWARE) ||
							(item.getCategoryId() == BCSS_CAT_ID_SPYWARE_OR_ADWARE) ||
							(item.getCategoryId() == BCSS_CAT_ID_SPAM_URL))
						{
							if (primaryCategory)
							{
								status = URL_STATUS_KNOWN_BAD_DOMAIN;
							}
							else
							{
								status = URL_STATUS_KNOWN_BAD_PAGE;
							}
						}
						if (item.getCategoryId() == BCSS_CAT_ID_PHISHING)
						{
							status = URL_STATUS_PHISHING;
						}

					}
				}
			}
			
			return status;
		}		
	}
	
	/** The results cache stores url lookup results. */
	private static HashMap<String, UrlCheckerResult> m_resultsCache;
	/** The results lock protects m_resultsCache from concurrent access. */
	private static final Object m_resultsCacheLock = new Object();
	/** Stores the time each cached result was stored. */
	private static HashMap<String, Long> m_resultsAge;
	/** time of last cache purge. */
	private static Long m_lastCachePurge;
	private static Object m_lastCachePurgeSync;
	/** The cache purge lock only allows one purge operation at a time, use for sync of m_lastCachePurge. */
	private static final Object m_lastCachePurgeSyncLock = new Object();
	
	
	
	//These are currently being checked.
	private static ArrayList<String> m_queue;
	private static final Object m_queueLock = new Object();
	

	private static HashMap<String, Long> m_temporaryIgnoreList;

	private static final Object m_temporaryIgnoreListLock = new Object();
	
	/**
	 * All shared state is created once per class load, so the caches and lists span every
	 * UrlChecker instance.
	 */
	static
	{
		m_temporaryIgnoreList = new HashMap<String, Long>();
		
		m_queue = new ArrayList<String>();

		m_resultsCache = new HashMap<String, UrlCheckerResult>();
		
		m_resultsAge = new HashMap<String, Long>();
		
		m_lastCachePurge = new Date().getTime();
		
		m_lastCachePurgeSync = new Object();	
	}
	
	/**
	 * Check to determine if this url is in the temporary ignore list, and purge expired entries.
	 * 
	 * @param url
	 *            String : the url to check.
	 * @param result
	 *            the result to update.
	 * @return the result, with status set to in-ignore-list if the url is found and not expired.
	 */
	private UrlCheckerResult checkTemporaryIgnoreList(String url, UrlCheckerResult result)
	{
		// Entries hold an absolute expiry in ms. The url is ignored while now is before its
		// expiry, and an expired entry for it is removed. Every other entry past its expiry is
		// purged on the same call, under the same lock.
		synchronized(m_temporaryIgnoreListLock)
		{
			Long value = m_temporaryIgnoreList.get(url);
			long timeNow = new Date().getTime();
			if(value != null)
			{
				Log.d("URL present in temporary ignore list");
				if(timeNow < value)
				{
					Log.d("url on temporary ignore list.");
					result.status = URL_STATUS_IN_IGNORE_LIST;
					return result;
				}
				else 
				{
					Log.d("temporary ignore expired, remove from list.");
					m_temporaryIgnoreList.remove(url);
				}
			}
			else
			{
				Log.d("URL not in temporary ignore list.");
			}
			//Purge old entries.
			Set<Map.Entry<String, Long>> entries = m_temporaryIgnoreList.entrySet();
			Iterator<Map.Entry<String, Long>> it = entries.iterator();
			while(it.hasNext())
			{
				if(timeNow > it.next().getValue())
				{
					it.remove();
				}
			}
			return result;
		}
	}	
	
	/**
	 * Add this url to the temporary ignore list for the given interval.
	 * 
	 * @param url
	 *            String : the Url
	 * @param interval
	 *            time in milliseconds the url stays ignored.
	 */
	public static void addToTemporaryIgnoreList(String url, Long interval)
	{
		//We strip trailing /'s off when getting the url, so to resemble the original we strip out here as well.
		if(url.charAt(url.length()-1) == '/')
		{
			// The url must be non-empty, because the check above calls charAt(length-1).
			url = url.substring(0,url.length()-1);
		}
		Log.d("adding " + url + " to temporary ignore list");
		// Adding a url again resets its expiry to now plus interval. E.g. an interval of 300000
		// keeps it ignored for five minutes from this call.
		synchronized(m_temporaryIgnoreListLock)
		{
			Long existingValue = m_temporaryIgnoreList.get(url);
			if(existingValue == null)
			{
				m_temporaryIgnoreList.put(url, new Date().getTime() + interval);
			}
			else
			{
				m_temporaryIgnoreList.put(url, new Date().getTime() + interval);
			}
		}
	}
	
	
	public UrlCheckerResult checkUrl(Context context, String url, int timeout)
	{
		UrlCheckerResult result = new UrlCheckerResult();
		//Strip scheme:// if it is there.
		if (url.contains("http") && url.indexOf("://") >= 0) 
		{
			m_url = url.substring(url.indexOf("://")+3);
		}
		else
		{
			m_url = url;
		}
		boolean resultCached = false;
		
		// The query is dropped before the trailing slash, so "a.example/x/?q=1" ends as
		// "a.example/x", not "a.example/x/".
		int index = m_url.indexOf('?');
		
		if (index >= 0)
		{
			m_url = m_url.substring(0,index);
		}

		//Strip trailing slash.
		if(m_url.length() > 0 && m_url.charAt(m_url.length()-1) == '/')
		{
			m_url = m_url.substring(0,m_url.length()-1);
		}
		if (m_url.length() == 0)
		{
			result.status = URL_STATUS_NOT_A_URL;
			return result;
		}
		result =  checkTemporaryIgnoreList(m_url, result);
		if(result.status == URL_STATUS_IN_IGNORE_LIST)
		{
			return result;
		}
		//Check against ignore list and block list. Doesn't matter if the url has been checked.  User may have 
		//just created new ignore or block entry.
		if(UrlIgnoreList.indexOf(context, url) >= 0)
		{
			result.status = URL_STATUS_IN_IGNORE_LIST;
			return result;
		}
		if(UrlBlockList.indexOf(context, url) >= 0)
		{
			result.status = URL_STATUS_IN_BLOCK_LIST;
			return result;
		}
		
		// The host is the text before the first '/'. An exempted host returns the default clean
		// result without any lookup.
		String strip = m_url;
		int strippedIndex = strip.indexOf('/');
		
		if (strippedIndex > 0) 
		{
			strip = m_url.substring(0,strippedIndex);
		}					
		
		if (m_whitelist.contains(strip))
		{
			return result;
		}
		
		// A url that another call is already looking up returns the default clean result at once,
		// instead of waiting for that lookup.
		synchronized (m_queueLock)
		{
			if (m_queue.indexOf(m_url) >= 0)
			{
				Log.d("Already checking: " + m_url);
				return result;
			}
			else
			{
				m_queue.add(m_url);
			}
		}

		// finally removes the url from the queue even if the lookup throws, so later calls for it
		// are not turned away.
		try
		{			
			//Check if we already have a result - synchronized to protect from concurrent modifications.
			synchronized(m_resultsCacheLock)
			{
				if(m_resultsCache.containsKey(m_url))
				{
					// An entry is used if it was stored at most 3,600,000 ms ago, and the result
					// returned is the same object held in the cache. A cached error (status -1)
					// falls through to a fresh lookup.
					if (m_resultsAge.get(m_url) >= new Date().getTime() - (60 * 60 * 1000)) //Good for an hour. 
					{
						Log.d("Result for " + m_url + " found in cache");
						result = m_resultsCache.get(m_url);
						if (result.status != -1) 
						{
							resultCached = true; 
						}
					}
				}
			}
			if(!resultCached)
			{
				result = m_urlChecker.checkUrl(context, timeout);
			}
		}
		finally
		{
			synchronized (m_queueLock)
			{
				m_queue.remove(m_url);
			}
		}
		
		//Clean up the cache every hour.
		Date curTime = new Date();
		// The purge runs at most once an hour. Locks are taken as the purge lock, then the cache
		// lock, and this order should be kept.
		synchronized (m_lastCachePurgeSyncLock)
		{
			Long currentPurge = curTime.getTime() - (60 * 60 * 1000);
			if(m_lastCachePurge < currentPurge)
			{
				Log.d("purging URL result cache");
				synchronized(m_resultsCacheLock)
				{
					// Keys are collected first because removing from m_resultsAge while iterating
					// its keySet throws ConcurrentModificationException. Results and ages are
					// removed together so both maps keep the same keys.
					ArrayList<String> toErase = new ArrayList<String>();
					for (String key : m_resultsAge.keySet())
					{
						if (m_resultsAge.get(key) < currentPurge)
						{
							toErase.add(key);
							Log.d("purging URL cache result for: " + key);
						}
					}
					for (String key : toErase)
					{
						m_resultsAge.remove(key);
						m_resultsCache.remove(key);
					}
				}
				m_lastCachePurge = curTime.getTime();
			}
		}	
		
		return result;

	}

	
}
