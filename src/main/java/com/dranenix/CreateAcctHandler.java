/*
 * Keeps the credentials and optional partner for a signup request and reads the XML reply. An ok
 * element records any redemption error and status and passes uid, model and the stored credentials
 * to account_created. An error element maps two known codes to localized alerts and shows a
 * generic one for any other code.
 */
package com.dranenix;

import static com.dranenix.LPCommon.instance;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class CreateAcctHandler extends RequestHandler {
  String username;
  String password;
  String partner;

  public CreateAcctHandler(final String username, final String password,
      final String partner) {
    this.username = username;
    this.password = password;
    this.partner = partner;
  }

  /**
   * No partner; it is passed on as null.
   */
  public CreateAcctHandler(final String username, final String password) {
    this(username, password, null);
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
          success = true;

          String re = null;
          if (atts != null)
            re = atts.getValue("redemptionerror");
          if ((re != null) && (re.length() > 0)) {
            instance.redemption_error = re;
            if (atts != null)
              re = atts.getValue("redemptionstatus");
            if ((re != null) && (re.length() > 0))
              instance.redemption_status = re;
          }

          String model = null;
          String uid = null;
          if (atts != null)
            model = atts.getValue("model");
          if (atts != null)
            uid = atts.getValue("uid");
          instance.account_created(uid, username, password,
              partner, model);
        } else if (localName.equalsIgnoreCase("error")
            || qName.equalsIgnoreCase("error")) {
          // Marked success because the error is reported right here; otherwise the check after
          // parsing would report it a second time.
          success = true;
          final String msg = atts.getValue("msg");
          if (msg != null) {
            if (msg.equals("emailfailed"))
              Failure(instance.gs("invalidemail"));
            else if (msg.equals("usernametaken"))
              Failure(instance.gs("emailalreadyinuse"));
            else {
              instance.log("create account failed, msg=" + msg);
              Failure();
            }
          } else {
            instance.log("create account failed, msg=null");
            Failure();
          }
        }
      }
    };

    // Replies that cannot be parsed, or that hold neither element, are logged with the full
    // response text.
    if (!instance.parsexml(response, handler)) {
      instance.log("create account failed; unable to parse server response: "
          + response);
      this.Failure();
    } else if (!success) {
      instance.log("create account failed; response: " + response);
      this.Failure();
    }
  }

  @Override
  public void Failure() {
    this.Failure(instance.gs("requestfailed"));
  }

  /**
   * An empty message only hides the status. The message must not be null, since equals is called
   * on it.
   */
  public void Failure(final String message) {
    instance.hidestatus();
    if (!message.equals(""))
      instance.alert(message);
  }

  boolean success = false;
}
