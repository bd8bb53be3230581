/*
 * Reads an icon reply made of iconsversion=N, a newline, then url:base64 pairs, rebuilds the icon
 * table from it and saves the raw reply locally; short or malformed replies end in Failure.
 */
package com.dranenix;

import java.util.Hashtable;

final public class IconsHandler extends RequestHandler {
	public void Success(String xml) {
		Success(xml,false);
	}
	public void Success(String xml,boolean really) {
		if(!LPCommon.instance.loggedin) // ignore responses that arrive after logout
			return;
		try {
			// A reply shorter than 13 characters, or one without a newline, throws
			// StringIndexOutOfBoundsException, which falls through to Failure.
			if(xml.substring(0,13).equals("iconsversion=")) {
				
				LPCommon.instance.iconsversion = Integer.parseInt(xml.substring(13,xml.indexOf('\n')));
				
				int i;
				
				LPCommon.instance.icons_2 = new Hashtable<String,String>();
				
				String icons[] = LPCommon.instance.split(xml.substring(xml.indexOf('\n')+1),":");
				// Entries are read two at a time, so a trailing odd entry is ignored, and pairs
				// whose Base64 decodes to null are dropped.
				for(i=0;i<icons.length-1;i+=2) {
					String url = icons[i];
					String val = Base64.decode(icons[i+1]);
					if(val!=null) {
						LPCommon.instance.icons_2.put(url,val);
					}
				}
				LPCommon.instance.populate_icons();
				// When really is set, the reply is not written to the local file.
				if(!really)
					LPCommon.instance.writelocalfile(LPCommon.instance.username+"_icons",xml);
				return;
			}
		} catch (StringIndexOutOfBoundsException e)
		{
		}
		Failure(really);
	}
	public void Failure() {
		Failure(false);
	}
	public void Failure(boolean really) {
		MakeRequestRetry();
		// With really set, a failure also sends a new geticon request with a fresh handler.
		if(really)
			LPCommon.instance.makerequest(LPCommon.instance.URLPrefix2 + "geticon.php?versionsafari=0",null,new IconsHandler());
	}
}
