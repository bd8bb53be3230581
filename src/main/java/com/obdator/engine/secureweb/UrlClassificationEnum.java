/*
 * Ties the UrlChecker status codes to named classifications, so that an integer code stored as
 * JSON can be turned back into a constant. The static block fills a code-to-constant map from
 * every constant, and getByCode reads that map.
 */
package com.obdator.engine.secureweb;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum UrlClassificationEnum
{
	KnownBadPage(UrlChecker.URL_STATUS_KNOWN_BAD_PAGE),
	KnownBadDomain(UrlChecker.URL_STATUS_KNOWN_BAD_DOMAIN),
	Suspicious(UrlChecker.URL_STATUS_SUSPICIOUS),
	Clean(UrlChecker.URL_STATUS_CLEAN),
	Phishing(UrlChecker.URL_STATUS_PHISHING),
	InIgnoreList(UrlChecker.URL_STATUS_IN_IGNORE_LIST),
	Unknown(UrlChecker.URL_STATUS_UNKNOWN),
	InBlockList(UrlChecker.URL_STATUS_IN_BLOCK_LIST);
	
	private int m_classificationCode;
	
	private static final Map<Integer, UrlClassificationEnum> m_lookup
			= new HashMap<Integer, UrlClassificationEnum>();

	static
	{
		for (UrlClassificationEnum e : EnumSet.allOf(UrlClassificationEnum.class))
			m_lookup.put(e.getCode(), e);
	}
	

	 
	private UrlClassificationEnum(int classificationCode)
	{
		m_classificationCode = classificationCode;
	}

	protected int getCode()
	{
		return m_classificationCode;
	}

	/**
	 * Codes that have no constant, such as URL_STATUS_ERROR (-1) or URL_STATUS_NOT_A_URL (0),
	 * return null.
	 */
	public static UrlClassificationEnum getByCode(int code)
	{
		return m_lookup.get(code);
	}

}
