/*
 * Passes the server's attachment data to save_attach while logged in and drops it after logout; on
 * failure it only calls MakeRequestRetry.
 */
package com.dranenix;

import static com.dranenix.LPCommon.instance;

public final class AttachHandler extends RequestHandler {
  @Override
  public void Success(final String response) {
    if (!instance.loggedin)
      return;
    instance.save_attach(response);
  }

  @Override
  public void Failure() {
    MakeRequestRetry();
  }
}
