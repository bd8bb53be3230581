/*
 * Replaces the field list of one account with an edited copy when the handler is built, and
 * carries any changed username or password over to the account itself. Each new field is matched
 * by position with the old one. When an old value equalled the stored username or password, the
 * account credential takes the new value, and other new fields of the matching type that hold the
 * old value are updated too. Any result element in the reply counts as success.
 */
package com.dranenix;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

final public class FieldsHandler extends RequestHandler {
	public Vector m_newfields;
	public FieldsHandler(String aid,Vector newfields) {
		success = false;
		m_newfields = newfields;
		synchronized(LPCommon.instance.LPLock) {
			int i,size;
			for(i=0,size=LPCommon.instance.LPAccounts.size(); i<size; i++) {
				LPAccount a=(LPAccount)LPCommon.instance.LPAccounts.elementAt(i);
				if(a.aid.equals(aid)) {
					LPCommon.instance.accts_version++;
					int j,size2;
					// Assumes the new vector lines up index by index with a.fields; for example,
					// new field 2 is compared only with old field 2.
					for(j=0,size2=m_newfields.size(); j<size2; j++) {
						LPField fder=(LPField)m_newfields.elementAt(j);
						LPField fmom=(LPField)a.fields.elementAt(j);
						if(	!fder.formname.equals(fmom.formname) || 
								!fder.name.equals(fmom.name) ||
								!fder.type.equals(fmom.type)
							) {
							LPCommon.instance.log("new and old field formname, name, or type doesn't match, something is horribly wrong, skipping!");
							continue;
						}
						if(fder.value.equals(fmom.value))
							continue;
						boolean is_username=false;
						boolean is_password=false;
						
						// Empty old values are skipped, so a blank field is never taken for a
						// blank username or password.
						if(!fmom.value.equals("")) {
							if(fmom.value.equals(a.username)) {
								a.username = fder.value;
								is_username=true;
							}
							if(fmom.value.equals(a.password)) {
								a.password = fder.value;
								is_password=true;
							}
						}
						// propagate the changed credential to other fields of the same kind
						if(is_username || is_password) {
							// A username change rewrites text fields and a password change
							// rewrites password fields; if one old value was both, only text
							// fields are rewritten.
							String type = "password";
							if(is_username) {
								type = "text";
							}
							int k;
							for(k=0;k<size2;k++) {
								LPField fmom2=(LPField)m_newfields.elementAt(k);
								if(fmom2.value.equals(fmom.value) && fmom2.type.equals(type)) {
									fmom2.value = fder.value;
								}
							}
						}
					}
					// The edited vector itself becomes the account's field list, so later changes
					// to it also change the account.
					a.fields = m_newfields;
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
				if((localName.equalsIgnoreCase("result") || qName.equalsIgnoreCase("result"))) {	
					success = true;
				}
			}
		};
		if(!LPCommon.instance.parsexml(xml,handler) || !success) {
			Failure();
			return;
		}
	}
	public void Failure() {
		MakeRequestRetry();
		LPCommon.instance.notify(LPCommon.instance.gs("requestfailed"));
	}
}
