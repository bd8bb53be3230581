package com.dranenix;

import java.util.Vector;

/**
 * An application login of the vault; name and group are decrypted after loading.
 */
public class LPAppAccount {
	public String appaid;
	/** The application's package name. */
	public String appname;
	public String name;
	public String encname;
	public String group;
	public String encgroup;
	public String sharedfolderid;
	public Vector fields = new Vector();
}
