/*
 * Updates or adds an app account. For an entry whose appaid is not "0", the constructor moves the
 * matching local entry to its name-sorted position at once, before any reply. Success then parses
 * the server reply: accountupdated is accepted as it is, and accountadded supplies an aid under
 * which the entry is inserted. An error element carrying notloggedin sets the code passed to
 * Failure, which queues a retry and shows a notification.
 */
package com.dranenix;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateAppHandler extends RequestHandler {
    public LPAppAccount m_newlpa;
    boolean success = false;
    /**
     * Code taken from an error element; 0 equals SUCCESS and means none was seen.
     */
    int error_code = 0;

    public UpdateAppHandler(LPAppAccount newlpa)
    {
        m_newlpa = newlpa;

        // An appaid of "0" skips the local replacement; such an entry gets its appaid from an
        // accountadded reply.
        if (!m_newlpa.appaid.equals("0")) {
            int count = LPCommon.instance.LPAppAccounts.size();
            for (int i = 0; i < count; i++) {
                LPAppAccount cura = (LPAppAccount)LPCommon.instance.LPAppAccounts.elementAt(i);
                if (cura.appaid.equals(newlpa.appaid)) {
                    LPCommon.instance.accts_version++;
                
                    // Removing first means the new position is found among the other entries; e.g.
                    // alpha, beta, gamma with beta renamed to zeta becomes alpha, gamma, zeta.
                    LPCommon.instance.LPAppAccounts.removeElementAt(i);

                    int count2 = LPCommon.instance.LPAppAccounts.size();
                    int combine_pos = count2;
                    String cur_name = m_newlpa.name.toLowerCase();
                    for (int i2 = 0; i2 < count2; i2++)
                    {
                        if (cur_name.compareTo(((LPAppAccount)LPCommon.instance.LPAppAccounts.elementAt(i2)).name.toLowerCase()) >= 0)
                            continue;
                        combine_pos = i2;
                        break;
                    }
                    
                    LPCommon.instance.LPAppAccounts.insertElementAt(m_newlpa, combine_pos);
                    // The unified search update is passed to the background rewrite as a Runnable.
                    LPCommon.instance.rewritelocalfile_background(new Runnable() { public void run() { LPCommon.instance.add_sites_to_unified_search(); }});
                    break;
                }
            }   
        }

        LPCommon.instance.show_tree(true);
    }

    public void Success(final String x) {
        DefaultHandler handler = new DefaultHandler() {
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                if (localName.equalsIgnoreCase("result") || qName.equalsIgnoreCase("result")) {
                    String msg = attributes.getValue("msg");
                    if (msg == null)
                        return;

                    // accountupdated needs no change to the list here, because the constructor
                    // already placed the entry.
                    if (msg.equals("accountupdated")) {
                        success = true;
                    } else if (msg.equals("accountadded")) {
                        String aid = attributes.getValue("aid");
                        if (aid != null)
                        {
                            success = true;

                            LPCommon.instance.accts_version++;
                            synchronized(LPCommon.instance.LPLock) {
                                m_newlpa.appaid = aid;

                                // Same case-insensitive insertion as in the constructor, here for
                                // an entry that was not yet in the list.
                                int count = LPCommon.instance.LPAppAccounts.size();
                                int combine_pos = count;
                                String cur_name = m_newlpa.name.toLowerCase();
                                for (int i = 0; i < count; i++)
                                {
                                    if (cur_name.compareTo(((LPAppAccount)LPCommon.instance.LPAppAccounts.elementAt(i)).name.toLowerCase()) >= 0)
                                        continue;
                                    combine_pos = i;
                                    break;
                                }

                                LPCommon.instance.LPAppAccounts.insertElementAt(m_newlpa, combine_pos);
                            }

                            LPCommon.instance.add_ident_appaid(aid);
                            LPCommon.instance.rewritelocalfile_background();
                            LPCommon.instance.update_tree(true);
                        }
                    }
                } else if (localName.equalsIgnoreCase("error") || qName.equalsIgnoreCase("error")) {
                    // Only the notloggedin attribute is recognized; other error elements leave the
                    // code at 0, which becomes ERROR_GENERIC below.
                    if (attributes.getValue("notloggedin") != null) {
                        error_code = ERROR_NOTLOGGEDIN;
                    }
                }
            }
        };
        
        // A parse failure reports ERROR_INVALIDRESPONSE; a parsed reply without success reports
        // the error element's code, or ERROR_GENERIC if there was none. Failure(int) stores the
        // code and then calls the override below.
        if (!LPCommon.instance.parsexml(x, handler)) {
            LPCommon.instance.log("updatehandler failed to parse xml");
            Failure(ERROR_INVALIDRESPONSE);
        } else if (!success) {
            LPCommon.instance.log("updatehandler failed: response="+x);
            Failure(error_code != SUCCESS ? error_code : ERROR_GENERIC);
        }
    }
    
    /**
     * Overrides the base version, so the code stored by Failure(int) is kept but no alert is
     * shown; the request is queued for retry and a notification is shown instead.
     */
    public void Failure() {
        LPCommon.instance.log("calling MakeRequestRetry");
        MakeRequestRetry();
        LPCommon.instance.notify(LPCommon.instance.gs("requestfailed"));
    }
}
