/*
 * Applies a form-fill profile edit to LPCommon.instance.LPFormFills and reconciles it with the
 * server reply. The constructor swaps an existing profile (ffid other than "0") into its
 * name-sorted slot under LPLock; a new profile is inserted only when Success parses an "ffadded"
 * result carrying its ffid. Success also assigns server-issued ids to new custom fields. A parse
 * error or a missing success result calls Failure, which retries and notifies the user.
 */
package com.dranenix;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class UpdateProfileHandler extends RequestHandler {
    public LPFormFill m_newlpff;
    public UpdateProfileHandler( LPFormFill newlpff ) {
	m_newlpff = newlpff;
	// "0" marks a profile the server has not yet created.
	if (! m_newlpff.ffid.equals( "0" ) ) {
	    synchronized ( LPCommon.instance.LPLock ) {
		int size = LPCommon.instance.LPFormFills.size();
		for (int i = 0; i < size; i++) {
		    LPFormFill lpff = (LPFormFill)LPCommon.instance.LPFormFills.elementAt( i );
		    if ( lpff.ffid.equals( m_newlpff.ffid ) ) {
			LPCommon.instance.accts_version++;
			LPCommon.instance.LPFormFills.removeElementAt( i );
			size = LPCommon.instance.LPFormFills.size();
			String nameLC = m_newlpff.profilename.toLowerCase();
			int j = 0;
			while (j < size) {
			    LPFormFill lpff0 = (LPFormFill)LPCommon.instance.LPFormFills.elementAt(j);
			    // Same sorted insertion as for accounts: names are compared in lowercase, and ties
			    // go after existing entries.
			    if (nameLC.compareTo( lpff0.profilename.toLowerCase() ) >= 0) { j++; } else { break; }
			}
			LPCommon.instance.LPFormFills.insertElementAt( m_newlpff, j );
			break;
		    } //if
		} //for
	    } //synchronized (LPCommon.instance.LPLock)
	    // Rewritten for any existing ffid, whether or not a matching entry was found.
	    LPCommon.instance.rewritelocalfile_background();
	} //if ffid != 0/new
	LPCommon.instance.show_tree( true );
    }
    boolean success = false;
    public void Success( String data ) {
	DefaultHandler parser = new DefaultHandler() {
	        public void startElement(String uri, String localName, String qName, Attributes attrs) {
	            if ( localName.equalsIgnoreCase( "result" ) || qName.equalsIgnoreCase( "result" ) ) {
			String msg = attrs.getValue( "msg" );
			if (msg != null && (msg.equals( "ffadded" ) || msg.equals( "ffupdated" ))) {
			    boolean dorewrite = false;
			    boolean doupdate = false;
			    String cfids = attrs.getValue("cfids");
			    if (cfids != null && cfids.length() > 0 && m_newlpff.custom_fields != null) {
				// Ids are handed out in order to custom fields whose cfid is still "0": cfids
				// "41,42" with field ids "7","0","0" give the second field 41 and the third 42.
				// Extra ids are ignored, and surplus fields keep "0".
				String[] list = LPCommon.instance.split(cfids, ",");
				int list_idx = 0;
				for (int i = 0; i < m_newlpff.custom_fields.size(); i++) {
				    if (list_idx >= list.length) { break; }
				    LPCustomField lpcf = (LPCustomField)m_newlpff.custom_fields.elementAt(i);
				    if (lpcf.cfid.equals("0")) {
					lpcf.cfid = list[list_idx]; list_idx++;
					dorewrite = true;
				    }
				} //for i
			    }
			    if ( msg.equals( "ffadded" ) ) {
				String ffid = attrs.getValue( "ffid" );
				if ( ffid != null ) {
				    success = true;
				    // A new ffid means the list, local file and tree must change; "ffupdated"
				    // alone leaves them as the constructor set them.
				    dorewrite = true;
				    doupdate = true;
				    m_newlpff.ffid = ffid;
				}
			    } else if ( msg.equals( "ffupdated" ) ) {
				success = true;
			    }
			    if ( doupdate ) {
				synchronized ( LPCommon.instance.LPLock ) {
				    LPCommon.instance.accts_version++;
				    int size = LPCommon.instance.LPFormFills.size();
				    String nameLC = m_newlpff.profilename.toLowerCase();
				    int j = 0;
				    while (j < size) {
					LPFormFill lpff0 = (LPFormFill)LPCommon.instance.LPFormFills.elementAt(j);
					if (nameLC.compareTo( lpff0.profilename.toLowerCase() ) >= 0) { j++; } else { break; }
				    }
				    LPCommon.instance.LPFormFills.insertElementAt( m_newlpff, j );
				    // Records the new ffid while still holding the lock.
				    LPCommon.instance.add_ident_ffid( m_newlpff.ffid );
				}
				LPCommon.instance.handle_ffid_added(m_newlpff.ffid);
				LPCommon.instance.update_tree( true );
			    }
			    if ( dorewrite ) { LPCommon.instance.rewritelocalfile_background(); }
			}
	            }
    		} //startElement()
		};
		// A reply without a matching result element counts as failure, just like unparseable XML.
		if ( ! LPCommon.instance.parsexml( data, parser ) || ! success ) { Failure(); }
    }
    public void Failure() {
		MakeRequestRetry();
		LPCommon.instance.notify(LPCommon.instance.gs( "requestfailed" ));
    }
}
