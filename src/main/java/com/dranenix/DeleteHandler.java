/*
 * Removes an account from the shared in-memory list as soon as the handler is built, then checks
 * the server's reply; a reply without a delete result queues a retry and warns the user.
 */
package com.dranenix;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

final public class DeleteHandler extends RequestHandler {
	public DeleteHandler(String aid) {
		success = false;
		// Only the first account with a matching aid is removed; the break also keeps the loop,
		// whose size was cached, from reading past the shortened vector.
		synchronized(LPCommon.instance.LPLock) {
			int i,size;
			for(i=0,size=LPCommon.instance.LPAccounts.size(); i<size; i++) {
				LPAccount a=(LPAccount)LPCommon.instance.LPAccounts.elementAt(i);
				if(a.aid.equals(aid)) {
					LPCommon.instance.accts_version++;
					LPCommon.instance.LPAccounts.removeElementAt(i);
					LPCommon.instance.handle_aid_deleted(aid);
					LPCommon.instance.rewritelocalfile_background();
					break;
				}
			}
		}
		// The tree is redrawn outside the lock, even when no account matched.
		LPCommon.instance.show_tree(true);
	}
	boolean success;
	public void Success(String xml) {
		DefaultHandler handler = new DefaultHandler() {
			public void startElement(String uri, String localName,
					String qName, Attributes attributes) {
				if(localName.equalsIgnoreCase("result") || qName.equalsIgnoreCase("result")) {
					String act = attributes.getValue("action");
					if(act!=null && act.equals("delete"))
						success = true;
				}
			}
		};
		// A parse failure counts as failure even if a matching result element was already seen.
		if(!LPCommon.instance.parsexml(xml,handler))
			success=false;
		
		if(!success) {
			Failure();
			return;
		}
	}
	public void Failure() {
		MakeRequestRetry();
		LPCommon.instance.notify(LPCommon.instance.gs("requestfailed"));
	}
}
