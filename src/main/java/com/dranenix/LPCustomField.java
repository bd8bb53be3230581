package com.dranenix;

/**
 * One field of a form-fill profile: inputs whose name or id contains text get value. A cfid of
 * "0" means the server has not assigned an id yet.
 */
public class LPCustomField {
	public String cfid;
	public String text;
	/** Encrypted with the user's key. */
	public String value;
}
