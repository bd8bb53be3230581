/*
 * Reads a reply's ok element for a hash and an encrypted random value. It decrypts the value to
 * hex and fills it, the hash and the base URL into a javascript: bookmarklet template. It then
 * builds two more variants by editing the query text and installs all three. A missing attribute,
 * a wrong length or a failed install leaves success false, so Failure alerts.
 */
package com.dranenix;

import static com.dranenix.LPCommon.instance;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class BookmarkletsHandler extends RequestHandler {
  public BookmarkletsHandler() {
  }

  @Override
  public void Success(final String response) {
    final DefaultHandler handler = new DefaultHandler() {
      @Override
      public void startElement(final String namespaceURI,
          final String localName, final String qName,
          final Attributes atts) {
        if (localName.equalsIgnoreCase("ok")
            || qName.equalsIgnoreCase("ok")) {
          final String hash = atts.getValue("hash");
          final String rands = atts.getValue("rand_std_encrypted");
          if ((hash == null) || (rands == null))
            return;
          String randnum = instance.bin2hex(
                instance.utf8_decode(instance.lpdec(rands, false)));
          // 64 hex characters is 32 bytes; any other length stops without installing.
          if (randnum.length() != 64)
            return;

          final String bmask =
              new String("javascript:_LASTPASS_RAND='RANDNUMREPLACE';_LP_=document.createElement('script');_LP_.charset='UTF-8';_LP_.src='_BASEURLREPLACE_bml.php?r='+Math.random()+'&a=1&h=HASHREPLACE&u='+escape(document.location.href);document.body.appendChild(_LP_);");
          String bmask2 =
              bmask.replace("_BASEURLREPLACE_", instance.URLPrefix2).replace(
                  "RANDNUMREPLACE", randnum).replace("HASHREPLACE",
                  hash);
          // The template has "&a=1" once. It becomes "&a=0" for the autologin variant and "&f=1"
          // for the form-fill variant.
          String autologinbmask = bmask2.replace("&a=1", "&a=0");
          String fflbmask = bmask2.replace("&a=1", "&f=1");
          if (instance.install_bookmarklets(bmask2, autologinbmask, fflbmask)) {
            success = true;
            // Status is hidden here only on success; Failure hides it on the other path.
            instance.hidestatus();
          }
        }
      }

    };

    if (!instance.parsexml(response, handler) || !success)
      this.Failure();
  }

  @Override
  public void Failure() {
    MakeRequestRetry();
    instance.hidestatus();
    instance.alert(instance.gs("requestfailed"));
  }

  boolean success = false;
}
