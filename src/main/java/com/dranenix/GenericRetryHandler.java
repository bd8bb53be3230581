/*
 * Handles the reply to a resent request: the reply counts as done unless it fails to parse or
 * carries an error element with notloggedin=1, and either outcome is recorded under the retry id
 * taken from the request URL.
 */
package com.dranenix;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class GenericRetryHandler extends RequestHandler {
	boolean success = false;
	public void Success(String xml) {
		DefaultHandler handler = new DefaultHandler() {
			public void startElement(String uri, String localName,
					String qName, Attributes attributes) {
				if(localName.equalsIgnoreCase("error") || qName.equalsIgnoreCase("error")) {
					String notloggedin = attributes.getValue("notloggedin");
					if(notloggedin != null && notloggedin.equals("1")) {
						LPCommon.instance.log("retry request failed due to not logged in");
						success = false;
					}
				}
			}
		};
		// Set before parsing so the callback can only clear it.
		success = true;
		if(!LPCommon.instance.parsexml(xml,handler)) {
			LPCommon.instance.log("retry request failed due to invalid XML");
			Failure();
			return;
		}
		
		if(!success) {
			Failure();
			return;
		}
		
		LPCommon.instance.log("retry request succeeded");
		MarkRetryRequestDone(GetRetryRID(m_url),true);
	}

	public void Failure() {
		// Queues the request again and marks the current retry id as done with a false result.
		MakeRequestRetry();
		LPCommon.instance.log("retry request failed");
		MarkRetryRequestDone(GetRetryRID(m_url),false);
	}

}
