package com.dranenix;

import java.util.Vector;

/**
 * A site of the vault. name and group are decrypted from encname and encgroup after loading (null
 * until then); username, password and the text/password field values stay encrypted. tld and
 * parsed_url are derived from url and rebuilt when set to null.
 */
public class LPAccount {
	public String aid;
	public String name;
	public String encname;
	public String group;
	public String encgroup;
	public String url;
	public String hexurl;
	public String tld;
	public LPURL parsed_url;
	public String username;
	/** Decrypted username, filled on first use and cleared when username changes. */
	public String unencryptedUsername;
	public String password;
	public String extra;
	public String sharedfromaid;
	/** null for an item outside a shared folder. */
	public String sharedfolderid;
	public String fiid;
	public String realm;
	public String urid;
	public String last_touch;
	public boolean individualshare;
	public boolean pendingshare;
	public boolean sn;
	public boolean save_all;
	public boolean basic_auth;
	public boolean genpw;
	public boolean pwprotect;
	public boolean fav;
	public boolean autologin;
	public boolean never_autofill;
	public String attachkey;
	public boolean attachpresent;
	/** Tree nodes of the vault view, if one shows this site. */
	public Object favnode;
	public Object node;
	public Vector fields = new Vector();
}
