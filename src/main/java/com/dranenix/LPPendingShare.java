/*
 * Holds one share offer as received and turns it into a placeholder LPAccount, marked as a pending
 * individual share, filed under the pending-shares group and named after the sharer.
 */
package com.dranenix;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

final public class LPPendingShare {

	public String id;
	public String fiid;
	public String sharename;
	public String username;
	public String password;
	public String extra;
	public Hashtable shareafids;
	public String sharedfromaid;
	public String sharegroup;
	public String sharekeyenchex;
	public String sharekeyenchexsig;

	public String shareautoaccept;
	public String sharemessage;
	public String sharerusername;

	LPAccount toLPAccount() {
		LPAccount lpa = new LPAccount();
		lpa.individualshare = true;
		lpa.pendingshare = true;
		lpa.fields = new Vector();
		lpa.group = LPCommon.instance.gs("newpendingshares");
		// The sharer name goes through hex2bin before it is shown.
		lpa.name = LPCommon.instance.gs("shareofferfrom")+" "+LPCommon.instance.hex2bin(sharerusername);
		lpa.sn = false;
		lpa.tld = "";
		// The share key is RSA-decrypted first; the share name is decrypted with it only when the
		// key is non-empty, otherwise the username stays empty.
		String sharekey = LPCommon.instance.rsa_decrypt(sharekeyenchex);
		String unameu;
		if(sharekey != null && sharekey.length()!=0) {
			unameu = LPCommon.instance.lpdec(sharename,false,sharekey);
		} else {
			unameu = "";
		}
		if(unameu != null && unameu.length()!=0) {
			try {
				// Re-decodes the ISO-8859-1 bytes with the platform default charset; an
				// unsupported encoding leaves the value as it was.
				unameu = new String(unameu.getBytes("ISO-8859-1"));
			} catch(UnsupportedEncodingException e) {
				
			}
		}
		
		lpa.unencryptedUsername = unameu;
		lpa.save_all = false;
		lpa.realm = "";
		lpa.url = "";
		lpa.urid = "";
		lpa.basic_auth = false;
		lpa.genpw = false;
		lpa.pwprotect = false;
		lpa.last_touch = "0";
		lpa.fav = false;
		lpa.autologin = false;
		lpa.never_autofill = false;
		lpa.aid = id;
		lpa.fiid = fiid;
		lpa.sharedfromaid = sharedfromaid;
		lpa.username = username;
		lpa.password = password;
		lpa.extra = extra;
		// The offer id serves as both the account aid and the shared folder id.
		lpa.sharedfolderid = id;
		return lpa;
	}

}
