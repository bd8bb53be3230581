package com.dranenix;

/**
 * One form field stored with a site. Text and password values are kept encrypted, as the account's
 * username and password are, so handlers can compare them with those directly.
 */
public class LPField {
	public String formname;
	public String name;
	/** "text", "password", "email", "checkbox", ... as the page's input type. */
	public String type;
	public String value;
}
