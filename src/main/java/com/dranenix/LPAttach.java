package com.dranenix;

/**
 * An attachment of a site (parent is its aid). data is the path of a new attachment's file until
 * it has been copied to the local "<user>_<id>_attach" file; loaded attachments have none.
 */
public class LPAttach {
	public String id;
	public String parent;
	public String mimetype;
	public String data;
}
