/*
 * Removes a form-fill profile from the in-memory list when the handler is built, then confirms the
 * deletion from the server's reply and queues a retry on anything else.
 */
package com.dranenix;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

final public class DeleteProfileHandler extends RequestHandler {
	public DeleteProfileHandler(String ffid) {
		success = false;
		// Unlike account deletion, no deletion callback runs here; only the list, the version
		// counter and the local file change.
		synchronized(LPCommon.instance.LPLock) {
			int i,size;
			for(i=0,size=LPCommon.instance.LPFormFills.size(); i<size; i++) {
				LPFormFill ff=(LPFormFill)LPCommon.instance.LPFormFills.elementAt(i);
				if(ff.ffid.equals(ffid)) {
					LPCommon.instance.accts_version++;
					LPCommon.instance.LPFormFills.removeElementAt(i);
					LPCommon.instance.rewritelocalfile_background();
					break;
				}
			}
		}
		LPCommon.instance.show_tree(true);
	}
	boolean success;
	public void Success(String xml) {
		DefaultHandler handler = new DefaultHandler() {
			public void startElement(String uri, String localName,
					String qName, Attributes attributes) {
				// Success needs a result element whose msg attribute is exactly ffdeleted, a
				// different attribute and value from the account delete reply.
				if(localName.equalsIgnoreCase("result") || qName.equalsIgnoreCase("result")) {
					String msg = attributes.getValue("msg");
					if(msg!=null && msg.equals("ffdeleted"))
						success = true;
				}
			}
		};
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
