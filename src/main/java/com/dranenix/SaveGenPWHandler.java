/*
 * Handles the reply to saving a new account: the constructor closes the dialog, and Success parses
 * the XML reply. When an ok element carries an aid, Success files the account into the shared list
 * in name order and refreshes local storage and the tree. A reply that fails to parse or lacks
 * that element goes to Failure, which queues a retry and shows a notification.
 */
package com.dranenix;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class SaveGenPWHandler extends RequestHandler {
    public LPAccount m_newlpa;
    /**
     * Set by the parser callback and read after parsexml returns.
     */
    boolean success = false;

    public SaveGenPWHandler(LPAccount newlpa)
    {
        m_newlpa = newlpa;
        LPCommon.instance.close_dialog();
    }

    public void Success(final String x) {
        DefaultHandler handler = new DefaultHandler() {
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                if (localName.equalsIgnoreCase("ok") || qName.equalsIgnoreCase("ok")) {
                    String aid = attributes.getValue("aid");
                    if (aid != null)
                    {
                        success = true;
                        synchronized (LPCommon.instance.LPLock) {
                            LPCommon.instance.accts_version++;

                            m_newlpa.aid = aid;

                            // Inserts before the first entry whose lowercased name sorts after the
                            // new one, keeping case-insensitive order; e.g. alpha, delta plus
                            // Charlie goes at index 1, and a name after all others goes at the
                            // end.
                            int count = LPCommon.instance.LPAccounts.size();
                            int combine_pos = count;
                            String cur_name = m_newlpa.name.toLowerCase();
                            for (int i = 0; i < count; i++)
                            {
                                if (cur_name.compareTo(((LPAccount)LPCommon.instance.LPAccounts.elementAt(i)).name.toLowerCase()) >= 0)
                                    continue;
                                combine_pos = i;
                                break;
                            }
                            
                            LPCommon.instance.LPAccounts.insertElementAt(m_newlpa, combine_pos);
                        }

                        LPCommon.instance.add_ident_aid(aid);
                        LPCommon.instance.rewritelocalfile_background();
                        LPCommon.instance.update_tree(true);
                    }
                }
            }
        };
        
        if (!LPCommon.instance.parsexml(x, handler) || !success)
        {
            Failure();
        }
    }

    /**
     * Overrides the base version: it stores no error code, hides no status and shows no alert; it
     * only queues a retry and shows a notification.
     */
    public void Failure() {
        MakeRequestRetry();
        LPCommon.instance.notify(LPCommon.instance.gs("requestfailed"));
    }
}
