package com.obdator.engine.secureweb;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlIgnoreItem
{
	private String m_url;
	private UrlClassificationEnum m_type;
	private boolean m_ignoreDomain = false;

	protected UrlIgnoreItem(String url)
	{
		m_type = UrlClassificationEnum.KnownBadPage;
		m_url = url.toLowerCase();
	}

	/**
	 * With ignoreDomain set and no '*', only the text before the first '/' is kept, e.g.
	 * "A.example/path" becomes "a.example". Wildcard urls are kept whole, and every url is
	 * lowercased.
	 */
	protected UrlIgnoreItem(String url, UrlClassificationEnum classification, boolean ignoreDomain)
	{
		m_type = UrlClassificationEnum.KnownBadPage;
		if(!url.contains("*"))
		{
			if(ignoreDomain)
			{
				if(url.contains("/")) m_url = url.substring(0,url.indexOf("/"));
				else m_url = url;
				m_url = m_url.toLowerCase();
			}
			else m_url = url.toLowerCase();
		}
		else m_url = url.toLowerCase();
		m_type = classification;
		m_ignoreDomain = ignoreDomain;
	}

	protected UrlIgnoreItem(JSONObject obj) throws JSONException
	{
		m_type = UrlClassificationEnum.KnownBadPage;
		fromJSON(obj);
	}
	
	public String getUrl()
	{
		return m_url;
	}
	
	public UrlClassificationEnum getClassification()
	{
		return m_type;
	}
	
	public boolean getIgnoreDomain()
	{
		return m_ignoreDomain;
	}
	
	/**
	 * The url read here is not lowercased. A missing "ignoreDomain" defaults to false. A missing
	 * "url" throws, so the list skips the item. If "type" cannot be read, the fields not yet
	 * assigned keep their previous values. An unknown type code leaves m_type null.
	 */
	protected synchronized void fromJSON(JSONObject obj) throws JSONException
	{
		if (obj == null) return;
		
		m_url = obj.getString("url");
		try
		{
			m_type = UrlClassificationEnum.getByCode(obj.getInt("type"));
			try
			{
				m_ignoreDomain = obj.getBoolean("ignoreDomain");
			}
			catch(JSONException e)
			{
				m_ignoreDomain = false;
			}
		}
		catch(JSONException e)
		{
			Log.e("fromJSON - JSONException: ", e);
		}
		
	}

	/**
	 * Returns null if building the object fails.
	 */
	protected synchronized JSONObject toJSON()
	{
		JSONObject obj = null;
		try
		{
			obj = new JSONObject();
			obj.put("url", m_url);
			obj.put("type", m_type.getCode());
			obj.put("ignoreDomain", m_ignoreDomain);
		}
		catch(JSONException e)
		{
			Log.e("toJSON - JSONException: ", e);
			obj = null;
		}
		return obj;
	}

}
