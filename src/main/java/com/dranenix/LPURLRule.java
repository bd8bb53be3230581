/*
 * Holds one URL matching rule: the URL, its top-level domain and parsed form, plus three matching
 * flags. Only the URL and the flags go into the serialized form.
 */
package com.dranenix;

public class LPURLRule {
	
	private String url;
	private String tld;
	private LPURL purl;
	private boolean exactHost;
	private boolean exactPort;
	private boolean caseInsensitive;
	
	public LPURLRule() {
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getTld() {
		return tld;
	}

	public void setTld(String tld) {
		this.tld = tld;
	}

	public LPURL getPurl() {
		return purl;
	}

	public void setPurl(LPURL purl) {
		this.purl = purl;
	}

	public boolean isExactHost() {
		return exactHost;
	}

	public void setExactHost(boolean exactHost) {
		this.exactHost = exactHost;
	}

	public boolean isExactPort() {
		return exactPort;
	}

	public void setExactPort(boolean exactPort) {
		this.exactPort = exactPort;
	}

	public boolean isCaseInsensitive() {
		return caseInsensitive;
	}

	public void setCaseInsensitive(boolean caseInsensitive) {
		this.caseInsensitive = caseInsensitive;
	}

	/**
	 * Writes the URL hex-encoded, then each flag as 1 or 0, each piece passed through
	 * serialize_str in this fixed order; tld and purl are not included.
	 */
	public String serializeToString() {
		return LPCommon.instance.serialize_str(LPCommon.instance.bin2hex(url)) + LPCommon.instance.serialize_str((exactHost?"1":"0")) + LPCommon.instance.serialize_str((exactPort?"1":"0")) + LPCommon.instance.serialize_str((caseInsensitive?"1":"0"));
	}
}
