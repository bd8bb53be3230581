package com.obdator.engine.utilslib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import java.net.InetAddress;
import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton. The class keeps no state, so every call reads the system service afresh.
 */
public class ConnectivityInfo implements IConnectivityInfo {
  private static final IConnectivityInfo ourInstance = new ConnectivityInfo();

  public static IConnectivityInfo getInstance() {
    return ourInstance;
  }

  private ConnectivityInfo() {

  }

  /**
   *
   * @param context - The context of your activity.
   * @return - A JSON string containing the current info or
   * empty json object if info cannot be retrieved for some reason.
   * The info is:
   * <ul>
   *   <li>
   *     getTypeName() or null
   *   </li>
   *   <li>
   *     getSubtypeName() or null
   *   </li>
   *   <li>
   *     getExtraInfo() or null
   *   </li>
   *   <li>
   *     isAvailable()
   *   </li>
   *   <li>
   *     isConnected()
   *   </li>
   *   <li>
   *     isRoaming()
   *   </li>
   *   <li>
   *     getState()
   *   </li>
   * </ul>
   */
  @Override
  public String getCurrentConnectivityStatus(Context context) {
    ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = null;
    if (connectivityManager != null) {
      info = connectivityManager.getActiveNetworkInfo();
    }

    JSONObject jInfo = new JSONObject();
    // With no active network the result is "{}" rather than null.
    if(info != null) {
      try {
        // org.json drops a key whose value is null, so a missing type, subtype or extra info is
        // left out of the output instead of appearing as null.
        jInfo.put("typeName", info.getTypeName());
        jInfo.put("subtypeName", info.getSubtypeName());
        jInfo.put("extraInfo", info.getExtraInfo());
        jInfo.put("available", info.isAvailable());
        jInfo.put("connected", info.isConnected());
        jInfo.put("roaming", info.isRoaming());
        jInfo.put("state", info.getState());
      }
      catch(JSONException e) {
        // A failure part way through keeps the keys already put, so the returned object may be
        // partial.
        Log.e("Sdk.ConnectivityInfo","Error thrown: ", e);
      }
    }

    return jInfo.toString();
  }

  /**
   *
   * @param context - The context of your activity.
   * @return true if online via wi-fi network
   */
  @Override
  public boolean isOnlineViaWifi(Context context) {
    ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = null;
    if(connectivityManager != null) {
      info = connectivityManager.getActiveNetworkInfo();
    }
    // Ethernet and WiMAX count as Wi-Fi here. Any other type, or a network that is available but
    // not connected, gives false.
    return info != null && info.isAvailable() && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET || info.getType() == ConnectivityManager.TYPE_WIMAX);
  }

  /**
   *
   * @param url - The url to check accessibility on.
   * @return true if reachable
   */
  @Override
  public boolean isServerReachable(final String url) {
    final AtomicBoolean result = new AtomicBoolean(false);

    // The lookup runs on its own thread because Android forbids network access on the main thread.
    // The join below still blocks the caller until resolution ends.
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          // guessUrl adds a scheme to a bare host name so URI can extract the host. Any failure,
          // such as a malformed URL or an unknown host, leaves the result false.
          InetAddress address = InetAddress.getByName(new URI(URLUtil.guessUrl(url)).getHost());
          result.set(!TextUtils.isEmpty(address.toString()));
        }
        catch (Exception e) {
        }
      }
    });

    t.start();

    try {
      t.join();
    }
    catch (InterruptedException e) {
    }

    // Reachable means only that the host name resolved. No connection to the server is attempted.
    return result.get();
  }
}
