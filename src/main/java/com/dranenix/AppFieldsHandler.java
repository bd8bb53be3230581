/*
 * Stores an app account's new field list locally before any reply. The constructor finds the
 * account under LPLock, bumps accts_version, queues a background cache rewrite that then updates
 * unified search, and shows the tree. Success only checks the XML reply for a result element.
 * Failure only notifies, and the local edit stays.
 */
package com.dranenix;

import static com.dranenix.LPCommon.instance;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class AppFieldsHandler extends RequestHandler {
  public AppFieldsHandler(final String appaid, final Vector newfields) {
    m_newfields = newfields;
    synchronized (instance.LPLock) {
      int i;
      for (i = 0; i < instance.LPAppAccounts.size(); i++) {
        final LPAppAccount a = (LPAppAccount) instance.LPAppAccounts
            .elementAt(i);
        // Only the first matching appaid is updated. With no match, nothing changes, but the tree
        // is still shown.
        if (a.appaid.equals(appaid)) {
          instance.accts_version++;
          a.fields = m_newfields;

          instance.rewritelocalfile_background(new Runnable() {
            @Override
            public void run() { instance.add_sites_to_unified_search(); }
          });

          break;
        }
      }

    }

    instance.show_tree(true);
  }

  @Override
  public void Success(final String response) {

    // The SAX callback sets success, which is checked after parsing finishes.
    final DefaultHandler handler = new DefaultHandler() {
      @Override
      public void startElement(final String namespaceURI,
          final String localName, final String qName,
          final Attributes atts) {
        if (localName.equalsIgnoreCase("result")
            || qName.equalsIgnoreCase("result")) {
          success = true;
        }
      }

    };

    if (!instance.parsexml(response, handler) || !success)
      this.Failure();
  }

  @Override
  public void Failure() {
    MakeRequestRetry();
    instance.notify(instance.gs("requestfailed"));
  }

  /**
   * Set only from the parser callback in Success.
   */
  boolean success = false;
  public Vector m_newfields;
}
