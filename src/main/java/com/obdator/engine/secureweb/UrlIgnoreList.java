/*
 * Keeps the user's ignore list of pages and domains in memory and persists it as JSON in an
 * app-private file. Each public method first calls checkIgnoreListLoaded, which records the
 * context and loads the file only while m_list is still null. indexOf holds the matching rules:
 * page entries match a url exactly, and domain entries match that domain and its subdomains. add
 * and remove find duplicates or targets through indexOf, and they call save after a change,
 * rewriting the whole file.
 */
package com.obdator.engine.secureweb;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlIgnoreList
{
	private final static String FILE_NAME = "UrlIgnoreList";
	/**
	 * Holds every entry, wildcard ones included, and indexes from indexOf, get and remove point
	 * into this list; it stays null until the first load.
	 */
	private static ArrayList<UrlIgnoreItem> m_list;
	private static ArrayList<UrlIgnoreItem> m_wildcardList;
	/**
	 * Set by each call before load or save runs, because both open the file through it.
	 */
	private static Context m_context;
	
	private UrlIgnoreList(){}

	private static void checkIgnoreListLoaded(Context context)
	{
		m_context = context;
		if (m_list == null) load();
	}

	public synchronized static boolean add(Context context, String url, UrlClassificationEnum classification, boolean ignoreDomain)
	{
		boolean rc = true;
		checkIgnoreListLoaded(context);
		if (url != null && url.length() > 0)
		{
			// Urls containing "*" skip normalization; they enter m_wildcardList at once but m_list
			// only if the duplicate check passes.
			if(url.contains("*"))
			{
				m_wildcardList.add(new UrlIgnoreItem(url, classification, ignoreDomain));
			}
			else
			{
				url = SecureWebBrowsing.normalizeUrl(url);
				
				int length = url.length();
				if(length > 0 && url.charAt(length-1) == '/')
				{
					url = url.substring(0,length-1);
				}
				// indexOf compares a page's domain without "www.", so a domain entry is kept so too.
				if(ignoreDomain && url.startsWith("www."))
				{
					url = url.substring(4);
				}
			}
			Log.d("adding " + url + " to ignore list - ignore domain: " + ignoreDomain);
			if(indexOf(context, url) < 0)
			{
				m_list.add(new UrlIgnoreItem(url, classification, ignoreDomain));
				save();
			}
			else rc = false;
		}
		else rc = false;
		return rc;
	}

	public synchronized static void remove(Context context, String url)
	{
		checkIgnoreListLoaded(context);
		// indexOf also matches domain entries, so a page under an ignored domain finds and removes
		// that domain entry. The normalized form is tried only when the raw url finds nothing.
		int idx = indexOf(context, url);
		if (idx < 0)
		{
			idx = indexOf(context, SecureWebBrowsing.normalizeUrl(url));
		}
		if (idx >= 0)
		{
			m_list.remove(idx);
			// Only the first wildcard entry equal to the raw argument, ignoring case, is dropped.
			for(int i=0; i<m_wildcardList.size(); ++i)
			{
				if(m_wildcardList.get(i).getUrl().equalsIgnoreCase(url))
				{
					m_wildcardList.remove(i);
					break;
				}
			}
			save();
		}
	}
	
	/****
	 * 
	 * @param domain The domain of the url, without "www.".
	 * @param url The url to check.
	 * @return Returns the index of the url if found else -1;
	 */
	private synchronized static int isUrlMatched(Context context, String domain, String url)
	{
		
		// Returns the first match in list order and skips entries containing "*". Entry
		// "example.com/a" matches "EXAMPLE.com/a" and "example.com/a/", and domain entry
		// "example.com" matches any url whose domain passes isSameOrSubdomain.
		int index = -1;
		//Compare String vs other elements
		for (int i=0; i<m_list.size(); ++i)
		{
			UrlIgnoreItem temp = m_list.get(i);
			if(!temp.getUrl().contains("*"))
			{
				boolean matchFound = false;
				if(temp.getIgnoreDomain())
				{
					if(isSameOrSubdomain(domain, temp.getUrl()))
					{
						matchFound = true;
					}
				}
				else if(temp.getUrl().compareToIgnoreCase(url) == 0 || url.compareToIgnoreCase(temp.getUrl() + "/") == 0)
				{
					matchFound = true;
				}
				if(matchFound)
				{
					index = i;
					break;
				}
			}
		}	
		return index;
	}
	
	/**
	 * @param domain The domain to test.
	 * @param ignoredDomain The domain of an ignore entry.
	 * @return true if domain equals ignoredDomain or is one of its subdomains.
	 */
	static boolean isSameOrSubdomain(String domain, String ignoredDomain)
	{
		// Comparison is case-sensitive. Entry "example.com" matches "example.com" and
		// "a.example.com" but not "badexample.com". An entry with a leading dot, ".example.com",
		// needs a subdomain, so "example.com" itself fails.
		if (ignoredDomain == null || ignoredDomain.length() == 0) return false;
		if (ignoredDomain.charAt(0) == '.') return domain.endsWith(ignoredDomain);
		return domain.equals(ignoredDomain) || domain.endsWith("." + ignoredDomain);
	}
	
	// Wildcard matching is not performed; always reports no match.
	private static int isWildcardMatch(Context context, String url)
	{
		int index = -1;
		return index;
	}
	
	public synchronized static int indexOf(Context context, String url)
	{
		int index = -1;
		checkIgnoreListLoaded(context);
		if(url.contains("*"))
		{
			for(int i=0; i<m_list.size(); ++i)
			{
				UrlIgnoreItem temp = m_list.get(i);
				String tempUrl = url;
				if(temp.getIgnoreDomain())
				{
					int schemeIndex = tempUrl.indexOf("://");
					if(schemeIndex != -1)
					{
						tempUrl = tempUrl.substring(schemeIndex+3);
					}
					int slashIndex = tempUrl.indexOf('/');
					if(slashIndex != -1) tempUrl = tempUrl.substring(0,slashIndex);
					if(tempUrl.startsWith("www.")) tempUrl = tempUrl.substring(4);
				}
				if(temp.getUrl().equalsIgnoreCase(tempUrl))
				{
					index = i;
					break;
				}
			}
		}
		else
		{
			index = isWildcardMatch(context, url);
			if(index != -1) return index;
	
			String urlWithoutScheme = url;
			// The scheme is cut only when "http" appears somewhere and "://" is present, keeping
			// the text after the first "://".
			int startIndex = urlWithoutScheme.indexOf("http");
			if (startIndex != -1 && urlWithoutScheme.contains("://")) urlWithoutScheme = urlWithoutScheme.substring(urlWithoutScheme.indexOf("://")+3);

			String domain = urlWithoutScheme;
			//Isolate the domain.
			int domainIndex = domain.indexOf('/');
			if(domainIndex != -1) domain = domain.substring(0,domainIndex);
			if(domain.startsWith("www.")) domain = domain.substring(4);
			
			index = isUrlMatched(context, domain, urlWithoutScheme);							
		}
		return index;
	}

	public synchronized static int size(Context context)
	{
		checkIgnoreListLoaded(context);
		return m_list.size();
	}

	public synchronized static UrlIgnoreItem get(Context context, int location)
	{
		checkIgnoreListLoaded(context);
		return m_list.get(location);
	}

	public synchronized static void clear(Context context)
	{
		checkIgnoreListLoaded(context);
		m_list.clear();
		save();
	}

	/**
	 * Reads the current format, an object whose "array" holds item objects, and if that parse
	 * fails it falls back to a bare array of url strings. Old-style strings become lowercased
	 * KnownBadPage page entries. Bad items are logged and skipped one at a time, and a missing
	 * file leaves an empty list.
	 */
	private synchronized static void load()
	{
		StringBuilder b;
		FileInputStream fis;
		if (m_list == null)
		{
			m_list = new ArrayList<UrlIgnoreItem>();
			m_wildcardList = new ArrayList<UrlIgnoreItem>();
		}
		try
		{
			fis = m_context.openFileInput(FILE_NAME);
			byte[] buffer = new byte[fis.available()];
			fis.read(buffer);
			fis.close();

			b = new StringBuilder(new String(buffer));

			try
			{
				JSONObject obj = new JSONObject(b.toString());
				JSONArray arr = obj.getJSONArray("array");
				for (int i = 0; i < arr.length(); ++i)
				{
					try
					{
						JSONObject o = arr.getJSONObject(i);
						UrlIgnoreItem temp = new UrlIgnoreItem(o);
						m_list.add(temp);
						if(temp.getUrl().contains("*")) m_wildcardList.add(temp);
					}
					catch (JSONException e)
					{
						Log.e("Corrupt item found in UrlIgnoreList array", e);
					}
				}
			}
			catch (JSONException e)
			{
				Log.e("Corrupt Ignore list found, try old style", e);
				try
				{
					JSONArray arr = new JSONArray(b.toString());
					for (int i = 0; i < arr.length(); ++i)
					{
						try
						{
							UrlIgnoreItem temp = new UrlIgnoreItem(arr.getString(i));
							m_list.add(temp);
							if(temp.getUrl().contains("*")) m_wildcardList.add(temp);
						}
						catch (JSONException ex)
						{
							Log.e("Corrupt item found in url ignore array", e);
						}
					}
				}
				catch (JSONException ex)
				{
					Log.e("Corrupt url ignore array found", e);
				}
			}

		}
		catch (FileNotFoundException e)
		{
			// No saved list yet.
		}
		catch (IOException e)
		{
			Log.e("IOException loading Ignore list", e);
		}
	}

	/**
	 * Writes every entry in m_list as {"array": [...]}, replacing the file. Failures are only
	 * logged, so the in-memory change is kept.
	 */
	protected synchronized static void save()
	{
		FileOutputStream fos;
		JSONArray arr = new JSONArray();
		for (int i = 0; i < m_list.size(); ++i)
		{
			arr.put(m_list.get(i).toJSON());
		}
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("array", arr);
		}
		catch (JSONException e)
		{
			Log.e("JSONException: ", e);
		}
		try
		{
			fos = m_context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			fos.write(obj.toString().getBytes());
			fos.close();
		}
		catch (FileNotFoundException e)
		{
			Log.e("FileNotFoundException writing UrlIgnoreList", e);
		}
		catch (IOException e)
		{
			Log.e("IOException writing UrlIgnoreList", e);
		}
		
	}

	/***
	 * Returns false if the domain for this entity will cause the ignore list to have a matching entry.
	 * This is used to allow the domain to only be blocked if not determined that a ignore entry exists 
	 * from that domain.
	 * @param domain the domain to check.
	 * @return true if no domain ignore entry matches the domain.
	 */
	protected static boolean canDomainBeBlocked(Context context, String domain)
	{
		int i;
		boolean canBeBlocked = true;
		checkIgnoreListLoaded(context);
		for (i=0; i<m_list.size(); ++i)
		{
			UrlIgnoreItem temp = m_list.get(i);
			if(temp.getIgnoreDomain())
			{
				if(isSameOrSubdomain(domain, temp.getUrl()))
				{
					canBeBlocked = false;
					break;
				}
			}
		}	
		return canBeBlocked;
	}
	
	/*******
	 * Returns false if the url matches an entry in the ignore list.
	 */
	protected static boolean canUrlBeBlocked(Context context, String url)
	{
		int i;
		boolean canBeBlocked = true;
		checkIgnoreListLoaded(context);
		for (i=0; i<m_list.size(); ++i)
		{
			UrlIgnoreItem temp = m_list.get(i);
			if(temp.getIgnoreDomain())
			{
				int domainIndex = url.indexOf("/");
				String truncatedDomain = url;
				if(domainIndex != -1) truncatedDomain = url.substring(0, domainIndex);
				if(isSameOrSubdomain(truncatedDomain, temp.getUrl()))
				{
					canBeBlocked = false;
					break;
				}
			}
			else if(temp.getUrl().compareToIgnoreCase(url) == 0 || url.compareToIgnoreCase(temp.getUrl() + "/") == 0)
			{
				canBeBlocked = false;
				break;
			}
		}	
		return canBeBlocked;
	}	
}
