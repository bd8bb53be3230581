package com.dranenix;

/**
 * A URL split into the parts site matching compares. Parsing is lenient: a bare host such as an
 * HTTP-auth host is taken as the host of an http URL.
 */
public class LPURL {
	public String scheme;
	public String host;
	public int port;
	public String path;

	public LPURL(String url) {
		if (url == null)
			url = "";
		int i = url.indexOf("://");
		if (i == -1) {
			scheme = "http";
		} else {
			scheme = url.substring(0, i).toLowerCase();
			url = url.substring(i + 3);
		}
		int end = url.length();
		for (int j = 0; j < url.length(); j++) {
			char c = url.charAt(j);
			if (c == '/' || c == '?' || c == '#') {
				end = j;
				break;
			}
		}
		String hostport = url.substring(0, end);
		path = end < url.length() && url.charAt(end) == '/' ? url.substring(end) : "/";
		int at = hostport.lastIndexOf('@');
		if (at != -1)
			hostport = hostport.substring(at + 1);
		port = scheme.equals("https") ? 443 : 80;
		int colon = hostport.lastIndexOf(':');
		if (colon != -1 && hostport.indexOf(']') < colon) {
			port = LPCommon.parse_int(hostport.substring(colon + 1), port);
			hostport = hostport.substring(0, colon);
		}
		host = hostport.toLowerCase();
	}
}
