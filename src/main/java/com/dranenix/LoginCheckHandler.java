/*
 * Applies the reply to a login check. An ok element updates session settings from its attributes,
 * such as the trust id, email and subscription flags, server logging, alternate server prefixes
 * and big icons. An error element logs the user out, shows the login screen and warns the user
 * unless it is marked silent. Both paths end with login_check_completed, while a failed request
 * does nothing.
 */
package com.dranenix;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

final public class LoginCheckHandler extends RequestHandler {
	public void Success(String xml) {
		DefaultHandler handler = new DefaultHandler() {
			public void startElement(String uri, String localName, String qName,
					Attributes attributes) {
				if(localName.equalsIgnoreCase("ok") || qName.equalsIgnoreCase("ok")) {
					String note_title = attributes.getValue("note_title");
					String note_text = attributes.getValue("note_text");
					String note_url = attributes.getValue("note_url");
					// A note is shown only when it has text; the title and url may be null.
					if(note_text != null && note_text.length() > 0)
						LPCommon.instance.add_login_message(note_title, note_text, note_url);
					String trustexpired = attributes.getValue("trustexpired");
					// An expired trust clears the stored id before any trustuuid in the same
					// element is saved.
					if(trustexpired != null && trustexpired.equals("1"))
						LPCommon.instance.clear_imei(LPCommon.instance.username);
					String trustuuid = attributes.getValue("trustuuid");
					if(trustuuid != null)
						LPCommon.instance.set_imei(LPCommon.instance.username, trustuuid);
					String emailverified = attributes.getValue("emailverified");
					if (emailverified != null) {
						LPCommon.instance.emailverified = emailverified.equals("1");				
					}
					String premiumts = attributes.getValue("premiumts");
					// premiumts is logged and stored only when it differs from the value already
					// held.
					if (premiumts != null && (LPCommon.instance.premiumts == null || !premiumts.equals(LPCommon.instance.premiumts))){
						LPCommon.instance.log("premiumts=" + premiumts);
						LPCommon.instance.premiumts = premiumts;
					}
					String hasactivesubscription = attributes.getValue("hasactivesubscription");
					if (hasactivesubscription != null) {
						LPCommon.instance.hasactivesubscription = hasactivesubscription.equals("1");
					}
					String switch_f_prompt = attributes.getValue("switch_f_prompt");
					// Unlike the flags above, a missing switch_f_prompt resets the setting to
					// false.
					LPCommon.instance.switch_f_prompt = (switch_f_prompt != null && switch_f_prompt.equals("1"));
					
					String enablelogging = attributes.getValue("enablelogging");
					
					String newvalue = attributes.getValue("loglogins");
					
					// enablelogging=0 overrides loglogins
					if (enablelogging != null && enablelogging.equals("0"))
						newvalue = "0";
					
					// newvalue is null when loglogins is absent and enablelogging is not 0; it is
					// passed to setpref as it is.
					LPCommon.instance.setpref("enableserverlogging",newvalue);
					
					String logloginsvr = attributes.getValue("logloginsvr");
					if (logloginsvr != null && !LPCommon.instance.URLPrefix2.startsWith("https://dev.dranenix.com/") )
					{
						LPCommon.instance.URLLogLoginPrefix = (logloginsvr.startsWith("https")?"":"https://") + logloginsvr + (logloginsvr.endsWith("/")?"":"/");
					}
					
					// If server has sent us a pollserver, save it.
					String pollServer = attributes.getValue("pollserver");
					if(pollServer != null && !LPCommon.instance.URLPrefix2.startsWith("https://dev.dranenix.com/")) {						
						LPCommon.instance.URLPollServerPrefix = (pollServer.startsWith("https")?"":"https://") + pollServer + (pollServer.endsWith("/")?"":"/");
					}
					
					// parse_int is given 0 as its fallback for a missing or unparsable bigicon
					// value.
					LPCommon.instance.bigicons_version = LPCommon.parse_int(attributes.getValue("bigicon"),0);
										
					String bigiconorig =attributes.getValue("bigiconenabled");
					
					if(bigiconorig != null)
					{	
						// When present, the big icon flag is both applied now and kept as a
						// preference.
						LPCommon.instance.set_bigicons_enabled(bigiconorig.equals("1"));
						LPCommon.instance.setpref("bigiconenabled",bigiconorig);						
					}
					LPCommon.instance.login_check_completed();
				} else if(localName.equalsIgnoreCase("error") || qName.equalsIgnoreCase("error")) {
					boolean silent = false;
					// silent=1 skips only the alert; the logout and the return to the login screen
					// happen either way.
					if(attributes != null) {
						String silentstr = attributes.getValue("silent");
						if(silentstr!=null && silentstr.equals("1"))
							silent = true;
					}
					LPCommon.instance.logout(false);
					LPCommon.instance.show_login_if();
					if(!silent) {
						LPCommon.instance.alert(LPCommon.instance.gs("sessionexpired"));
					}
					LPCommon.instance.log("log out: server says session expired");
					LPCommon.instance.login_check_completed();
				}
			}
		};
		LPCommon.instance.parsexml(xml,handler);
	}
	/**
	 * A failed login-check request leaves the session state untouched and is not retried here.
	 */
	public void Failure() {
	}
}
