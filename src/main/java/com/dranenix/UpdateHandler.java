/*
 * Applies an account edit to the shared in-memory lists before the server replies, then reconciles
 * those lists with the server's XML answer. The constructor deletes removed attachments. For an
 * existing account (aid other than "0") it also stores new attachments and swaps the account into
 * its name-sorted slot, all under LPCommon.instance.LPLock; a new account waits for the reply.
 * Success parses the reply with a SAX handler: startElement records the outcome, and endDocument
 * may send a sharing follow-up through this same handler. Failure retries the request and tells
 * the user.
 */
package com.dranenix;

import java.util.HashMap;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateHandler extends RequestHandler {
    /**
     * The edited account; once the list is updated it is this object, not the earlier entry, that
     * sits in LPCommon.instance.LPAccounts.
     */
    public LPAccount m_newlpa;
    /**
     * Attachments to add; never null after construction.
     */
    public Vector m_new_attaches;
    /**
     * Ids of attachments to remove; may be null, and every use checks for that.
     */
    public Vector m_attaches_to_delete;
    /**
     * Form with no attachment changes.
     */
    public UpdateHandler( LPAccount newlpa ) {
	this(newlpa, new Vector(), new Vector() );
    }
    public UpdateHandler( LPAccount newlpa, Vector new_attaches, Vector attaches_to_delete ) {
	m_newlpa = newlpa;
	// A null list becomes empty so later loops and size checks need no null test;
	// attaches_to_delete is kept as given.
	m_new_attaches = (new_attaches == null ? new Vector() : new_attaches);
	m_attaches_to_delete = attaches_to_delete;
	if (m_attaches_to_delete != null) {
	    for (int i = 0; i < m_attaches_to_delete.size(); i++) {
		String id = (String)m_attaches_to_delete.elementAt(i);
		// The local copy is named from the logged-in username and the attachment id, e.g. user
		// "ann" and id "7" give "ann_7_attach"; it is deleted before the shared list entry.
		LPCommon.instance.deletelocalfile(LPCommon.instance.username+"_"+id+"_attach");
		synchronized ( LPCommon.instance.LPLock ) {
		    for (int j = 0; j < LPCommon.instance.LPAttaches.size(); j++) {
			LPAttach a = (LPAttach)LPCommon.instance.LPAttaches.elementAt(j);
			if (a.id.equals(id)) {
			    LPCommon.instance.LPAttaches.removeElementAt(j);
			    // Only the first entry with a matching id is removed.
			    break;
			}
		    }
		} //synchronized (LPCommon.instance.LPLock)
	    } //for i
	} //if attaches_to_delete != null
	// An aid of "0" marks a new account; it gets no list changes here and is inserted only after
	// the server answers "accountadded" with its aid.
	if (! m_newlpa.aid.equals( "0" ) ) {
	    synchronized ( LPCommon.instance.LPLock ) {
		for (int i = 0; i < m_new_attaches.size(); i++) {
		    LPAttach a = (LPAttach)m_new_attaches.elementAt(i);
		    if (a.data != null && a.data.length()>0) {
			// a.data holds a local file path; its contents are copied to the attachment's own file
			// and the field is cleared so the path is not kept in the list.
			LPCommon.instance.copylocalfile(a.data, LPCommon.instance.username+"_"+a.id+"_attach");
			a.data = null;
		    }
		    LPCommon.instance.LPAttaches.addElement(a);
		}
		int size = LPCommon.instance.LPAccounts.size();
		for (int i = 0; i < size; i++) {
		    LPAccount lpa = (LPAccount)LPCommon.instance.LPAccounts.elementAt( i );
		    if ( lpa.aid.equals( m_newlpa.aid ) ) {
			// Bumped inside the lock, together with the list change it marks.
			LPCommon.instance.accts_version++;
			lpa.aid = m_newlpa.aid;
			lpa.name = m_newlpa.name;
			lpa.encname = m_newlpa.encname;
			lpa.group = m_newlpa.group;
			lpa.encgroup = m_newlpa.encgroup;
			lpa.url = m_newlpa.url;
			// Cached values derived from url and username are cleared so they are rebuilt from the
			// new values.
			lpa.parsed_url = null;
			lpa.hexurl = m_newlpa.hexurl;
			lpa.tld = null;
			String old_username = lpa.username;
			lpa.username = m_newlpa.username;
			lpa.unencryptedUsername = null;
			// A change counts only when the old value was non-empty and differs, so setting a
			// username for the first time rewrites no fields.
			boolean username_changed = (old_username != null && !old_username.equals("") && !old_username.equals(lpa.username));
			String old_password = lpa.password;
			lpa.password = m_newlpa.password;
			boolean password_changed = (old_password != null && !old_password.equals("") && !old_password.equals(lpa.password));
			lpa.extra = m_newlpa.extra;
			lpa.sharedfromaid = m_newlpa.sharedfromaid;
			lpa.attachkey = m_newlpa.attachkey;
			lpa.attachpresent = m_newlpa.attachpresent;
			lpa.fav = m_newlpa.fav;
			lpa.sn = m_newlpa.sn;
			lpa.favnode = m_newlpa.favnode;
			lpa.node = m_newlpa.node;
			lpa.pwprotect = m_newlpa.pwprotect;
			lpa.save_all = m_newlpa.save_all;
			lpa.genpw = m_newlpa.genpw;
			if (username_changed || password_changed) {
			    int size0 = lpa.fields.size();
			    for (int j = 0; j < size0; j++) {
				LPField lpf = (LPField)lpa.fields.elementAt(j);
				// Example: old username "bob", new "rob": every field whose value is exactly "bob"
				// becomes "rob"; other values stay.
				if (username_changed && lpf.value.equals(old_username)) { lpf.value = lpa.username; }
				if (password_changed && lpf.value.equals(old_password)) { lpf.value = lpa.password; }
			    } //for j
			} //if username_changed || password_changed
			// The matched entry is removed and m_newlpa is inserted in its place, keeping the list
			// sorted by lowercase name.
			LPCommon.instance.LPAccounts.removeElementAt( i );
			size = LPCommon.instance.LPAccounts.size();
			String nameLC = m_newlpa.name.toLowerCase();
			int j = 0;
			while (j < size) {
			    LPAccount lpa0 = (LPAccount)LPCommon.instance.LPAccounts.elementAt(j);
			    // Linear scan for the first name that sorts after the new one; equal names go
			    // after existing ones. Example: list "alpha","beta","delta" and new name "Charlie"
			    // stop at index 2, so it lands before "delta".
			    if (nameLC.compareTo( lpa0.name.toLowerCase() ) >= 0) { j++; } else { break; }
			}
			LPCommon.instance.LPAccounts.insertElementAt( m_newlpa, j );
			LPCommon.instance.rewritelocalfile_background();
			// The loop must stop here because the list's size and indices have changed.
			break;
		    } //if
		} //for
	    } //synchronized (LPCommon.instance.LPLock)
	} //if
	// Redraws the tree in every case, including new accounts not yet in the list.
	LPCommon.instance.show_tree( true );
    }
    /**
     * Set by the parser when the reply reports a change; error_code stays 0 unless the server
     * reports not logged in (-4), and error_message holds the server's response text.
     */
    boolean success = false;
    int error_code = 0;
    String error_message;
    public void Success( String data ) {
	final HashMap sharers = new HashMap();
	final HashMap sharees = new HashMap();
	final HashMap encfields = new HashMap();
	final HashMap encofields = new HashMap();
	// SAX callbacks run in document order, so endDocument sees every sharer, sharee and field
	// entry gathered into the four maps.
	DefaultHandler parser = new DefaultHandler() {
	        public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) {
	            if ( localName.equalsIgnoreCase( "result" ) || qName.equalsIgnoreCase( "result" ) ) {
	    	        String attacherror = attrs.getValue( "attacherror" );
	    	        if (attacherror != null && attacherror.length() > 0) {
	    		    // An attachment error is shown to the user but does not by itself mark the
	    		    // request failed.
	    		    LPCommon.instance.alert(attacherror);
	    	        }
	        	String msg = attrs.getValue( "msg" );
	        	if (msg != null) {
	        	    if (msg.equals("accountupdated")) {
	        		success = true;
	        		LPCommon.instance.handle_aid_updated(attrs.getValue( "aid" ));
	        		// The server kept the account change but rejected the attachments, so those
	        		// the constructor added to LPAttaches are taken out again and their local
	        		// files deleted.
	        		if (attacherror != null && attacherror.length() > 0) {
	        		    for (int i = 0; i < m_new_attaches.size(); i++) {
	        			LPAttach a = (LPAttach)m_new_attaches.elementAt(i);
    				        synchronized (LPCommon.instance.LPLock) {
	    				    for (int j = 0; j < LPCommon.instance.LPAttaches.size(); j++) {
	    				        LPAttach a2 = (LPAttach)LPCommon.instance.LPAttaches.elementAt(j);
				        	    if (a2.id.equals(a.id)) {
				        		LPCommon.instance.LPAttaches.removeElementAt(j);
				        		break;
				        	    }
				    	        }
	    				    } //synchronized (LPCommon.instance.LPLock)
	        			LPCommon.instance.deletelocalfile(LPCommon.instance.username+"_"+a.id+"_attach");
	        		    } //for i
	        		    LPCommon.instance.rewritelocalfile_background();
	        		} //if attacherror != null && attacherror.length() > 0
	        	    } else if (msg.equals("accountadded")) {
	        		String aid = attrs.getValue( "aid" );
	        		if (aid != null) {
	        		    success = true;
	                	    synchronized ( LPCommon.instance.LPLock ) {
	                		LPCommon.instance.accts_version++;
	                		// On an attachment error new attachments are never added, and the
	                		// constructor added none for a new account.
	                		if (attacherror == null || attacherror.length() == 0) {
	                		    for (int i = 0; i < m_new_attaches.size(); i++) {
	                			LPAttach a = (LPAttach)m_new_attaches.elementAt(i);
	                			a.parent = aid;
	                			// Ids are prefixed with the account id: aid "123" and id "1" give
	                			// "123-1", which also names the local file.
	                			a.id = aid+"-"+a.id;
	                			if (a.data != null && a.data.length()>0) {
	                			    LPCommon.instance.copylocalfile(a.data, LPCommon.instance.username+"_"+a.id+"_attach");
	                			    // The temporary file named by a.data is removed after its
	                			    // copy.
	                			    LPCommon.instance.deletelocalfile(a.data, true);
	                			    a.data = null;
	                			}
	                			LPCommon.instance.LPAttaches.addElement(a);
	                		    }
	                		} //if attacherror == null || attacherror.length() == 0
		        		// The server's aid replaces "0" before the account joins the list.
		        		m_newlpa.aid = aid;
		        		int size = LPCommon.instance.LPAccounts.size();
		               	        String nameLC = m_newlpa.name.toLowerCase();
		        		int j = 0;
		        		while (j < size) {
		        		    LPAccount lpa0 = (LPAccount)LPCommon.instance.LPAccounts.elementAt(j);
		        		    if (nameLC.compareTo( lpa0.name.toLowerCase() ) >= 0) { j++; } else { break; }
		        		}
		        		LPCommon.instance.LPAccounts.insertElementAt( m_newlpa, j );
	                	    } //synchronized (LPCommon.instance.LPLock)
	                	    // These calls follow the lock, so they run with the account already
	                	    // listed.
	                	    LPCommon.instance.add_ident_aid( aid );
		        	    LPCommon.instance.rewritelocalfile_background();
	        		    LPCommon.instance.handle_aid_added(aid);
	        		    LPCommon.instance.update_tree( true );
	        		} //if aid != null
	        	    } //if msg.equals("accountadded")
	        	    // Runs for any result message, even one reporting no change, as long as
	        	    // attachments were added or deleted.
	        	    if (m_new_attaches.size() > 0 || (m_attaches_to_delete != null && m_attaches_to_delete.size() > 0)) { LPCommon.instance.check_attach( true ); }
	        	} //if msg != null
	            }
	    	    else if ( localName.equalsIgnoreCase("error") || qName.equalsIgnoreCase("error") ) {
	    	        String msg = attrs.getValue( "notloggedin" );
	    	        if (msg != null) { error_code = -4; }
	    	        msg = attrs.getValue( "response" );
	    	        if (msg != null) { error_message = msg; }
	    	    } //if result/error
	    	    else if ( localName.equalsIgnoreCase( "sharer" ) || qName.equalsIgnoreCase( "sharer" ) ) {
	    		// A duplicate uid keeps the last key seen; the same holds for afid in the field
	    		// maps.
	    		String uid = attrs.getValue( "uid" );
	    		String key = attrs.getValue( "key" );
	    		sharers.put( uid, key );
	    	    } //if sharer
	    	    else if ( localName.equalsIgnoreCase( "sharee" ) || qName.equalsIgnoreCase( "sharee" ) ) {
	    		String uid = attrs.getValue( "uid" );
	    		String key = attrs.getValue( "key" );
	    		sharees.put( uid, key );
	    	    } //if sharee
	    	    else if ( localName.equalsIgnoreCase( "encfield" ) || qName.equalsIgnoreCase( "encfield" ) ) {
	    		String afid = attrs.getValue( "afid" );
	    		String value = attrs.getValue( "value" );
	    		encfields.put( afid, value );
	    	    } //if encfield
	    	    else if ( localName.equalsIgnoreCase( "encofield" ) || qName.equalsIgnoreCase( "encofield" ) ) {
	    		String afid = attrs.getValue( "afid" );
	    		String value = attrs.getValue( "value" );
	    		encofields.put( afid, value );
	    	    } //if encofield
        	} //startElement()
	    	public void endDocument () throws SAXException {
	    	    // Sharer or sharee entries call for a follow-up request; that counts as success
	    	    // even without a result element.
	    	    if ( sharees.size() > 0 || sharers.size() > 0 ) {
	    		success = true;
	    		try {
	    		    HashMap encprivatekeys = new HashMap();
	    		    // The follow-up body is written into m_postdata_raw and sent to m_url with
	    		    // this handler, so its reply comes back through Success again.
	    		    if ( LPCommon.instance.createShareeAutoPushesResponse( m_newlpa, m_postdata_raw, encprivatekeys, sharers, sharees, encfields, encofields ) ) {
	    			LPCommon.instance.log( "sending autopushes response" );
	    			LPCommon.instance.makerequest( m_url, m_postdata_raw, UpdateHandler.this );
	    		    } else {
	    			LPCommon.instance.log( "error creating autopushes response" );
	    		    }
	    		} catch (NullPointerException e) {
	    		    LPCommon.instance.log("error: NPE during creating autopushes response");
	    		    LPCommon.instance.log_exception(e);
	    		}
	    	    } //if sharees.size() > 0 || sharers.size() > 0
	    	} //endDocument()
		};
		if (! LPCommon.instance.parsexml( data, parser )) {
		    LPCommon.instance.log( "updatehandler failed to parse xml" );
		    // -3 marks an unparseable reply.
		    Failure(-3);
		}
		else if (! success) {
		    // Angle brackets are swapped for braces so the raw XML is logged as plain text.
		    LPCommon.instance.log( "updatehandler failed: response="+(data != null ? data.replace( '<', '{' ).replace( '>', '}' ) : "") );
		    // A not-logged-in error is reported by code alone; any other failure passes -1 with
		    // the server's response text, which may be null.
		    if (error_code != 0) { Failure(error_code); } else { Failure( -1, error_message ); }
		}
    }
    /**
     * Retries the request and shows the localized "requestfailed" message.
     */
    public void Failure() {
		LPCommon.instance.log( "calling MakeRequestRetry" );
		MakeRequestRetry();
		LPCommon.instance.notify(LPCommon.instance.gs( "requestfailed" ));
    }
}
