/*
 * Handles the reply to a server poll: an ok element updates the attachment version and refreshes
 * sites when the server's account version is newer, otherwise it checks attachments. An error
 * element with notloggedin=1 forces a logout and shows an expired-session alert.
 */
package com.dranenix;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class PollServerHandler extends RequestHandler { 

	@Override
	public void Success(String response) {
		DefaultHandler handler = new DefaultHandler() {

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes)
			{					
				if (localName.equalsIgnoreCase("ok") || qName.equalsIgnoreCase("ok"))
				{
					try {
						// A missing or non-numeric attribute throws NumberFormatException, which
						// skips both the refresh and the attachment check.
						LPCommon.instance.attachversion = Integer.parseInt(attributes.getValue("attachversion"));
						if (Integer.parseInt(attributes.getValue("accts_version")) > LPCommon.instance.accts_version)
							LPCommon.instance.refreshsites();
						else
							LPCommon.instance.check_attach();
					} catch (NumberFormatException e) {
					}
					return;
				}

				// <error notloggedin="" />
				if (localName.equalsIgnoreCase("error") || qName.equalsIgnoreCase("error"))
				{
					final String notloggedin = attributes.getValue("notloggedin");
					if (notloggedin != null && notloggedin.equals("1"))
					{
						LPCommon.instance.log("poll server returned notloggedin");
						LPCommon.instance.force_logout();
						LPCommon.instance.alert(LPCommon.instance.gs("sessionexpired"));
					}
				}
			}
		};

		LPCommon.instance.parsexml(response, handler);
	}

	/**
	 * Failed polls are ignored, with no logout or message.
	 */
	@Override
	public void Failure() {
	}
}
