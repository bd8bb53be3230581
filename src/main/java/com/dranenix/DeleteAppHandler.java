/*
 * Removes an app account locally before any reply. The constructor, under LPLock, deletes the
 * first matching appaid, bumps accts_version, calls handle_appaid_deleted, and queues a cache
 * rewrite that then updates unified search; the tree is shown either way. Success needs a result
 * element with action="delete". Failure only notifies, and the removal stays.
 */
package com.dranenix;

import static com.dranenix.LPCommon.instance;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class DeleteAppHandler extends RequestHandler {
  public DeleteAppHandler(final String appaid) {
    synchronized (instance.LPLock) {
      int i;
      for (i = 0; i < instance.LPAppAccounts.size(); i++) {
        final LPAppAccount a = (LPAppAccount) instance.LPAppAccounts
            .elementAt(i);
        // The loop breaks right after removeElementAt, so the index shift never skips an element,
        // and only one entry is removed.
        if (a.appaid.equals(appaid)) {
          instance.accts_version++;
          instance.LPAppAccounts.removeElementAt(i);

          instance.handle_appaid_deleted(appaid);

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
    final DefaultHandler handler = new DefaultHandler() {
      @Override
      public void startElement(final String namespaceURI,
          final String localName, final String qName,
          final Attributes atts) {
        if (localName.equalsIgnoreCase("result")
            || qName.equalsIgnoreCase("result")) {
          final String action = atts.getValue("action");
          // A result element with any other action, or none, is not treated as success.
          if ((action != null) && action.equals("delete"))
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

  boolean success = false;
}
