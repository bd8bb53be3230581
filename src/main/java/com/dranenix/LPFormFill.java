package com.dranenix;

import java.util.Vector;

/**
 * A form-fill profile; profilename is decrypted from encprofilename after loading.
 */
public class LPFormFill {
	public String ffid;
	public String profilename;
	public String encprofilename;
	public boolean pwprotect;
	public Vector custom_fields = new Vector();
}
