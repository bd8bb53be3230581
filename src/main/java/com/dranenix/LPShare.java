package com.dranenix;

/**
 * A shared folder. Its items are encrypted with key, which arrives encrypted with the user's RSA
 * public key (sharekeyenchex); sharename is encrypted with key.
 */
public class LPShare {
	public String id;
	public String sharekeyenchex;
	public String sharename;
	public boolean readonly;
	/** Decrypted key, bytes as ISO-8859-1 chars; empty when it could not be decrypted. */
	public String key;
	public String decsharename;
}
