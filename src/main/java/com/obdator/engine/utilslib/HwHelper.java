package com.obdator.engine.utilslib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.io.File;

public class HwHelper {

  /**
   * Generates a unique device ID.
   * @param context Context to use with API calls.
   * @return Unique device ID.
   */
  public static String getUniqueDeviceId(Context context) {
    return DeviceIds.getUniqueDeviceId(context);
  }

  public static void setUniqueDeviceID(Context context, String deviceId) {
    DeviceIds.setUniqueDeviceId(context, deviceId);
  }

  protected static String getDeviceSerialNumber() {
    return DeviceIds.getDeviceSerialNumber();
  }

  /*
  The result of the root check is saved here when the class is loaded, and updated by
  checkDeviceRooted().
  */
  private static boolean m_deviceRooted = HwHelper.isDeviceRootedPrim();

  /**
   * Returns the result of the last root check.
   * @return True if the device is rooted, False if not.
   */
  public static boolean isDeviceRooted() {
    // Value cached at class load or by the last checkDeviceRooted() call. No checks run here.
    return m_deviceRooted;
  }

  /**
   * Reruns every check, including process launches and file writes, and refreshes the value
   * isDeviceRooted() returns.
   */
  public static boolean checkDeviceRooted() {
    m_deviceRooted = HwHelper.isDeviceRootedPrim();
    return m_deviceRooted;
  }

  /**
   * Returns true at the first positive check, in this order: test-keys build tag, an su file, a
   * writable listed directory, a startable su, then Superuser.apk. The last check runs even if the
   * earlier block threw.
   */
  private static boolean isDeviceRootedPrim()
  {
    try {
      // Check build tags.
      String tags = Build.TAGS;

      if (tags != null && tags.contains("test-keys")) {
        return true;
      }

      String[] places = new String[] {"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/",
           "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/", "/su/bin/"};

      // Check for 'su' file.
      for (String place : places) {
        try {
          if( new File( place + "su" ).exists() ) {
            return true;
          }
        }
        catch (Exception e) {
        }
      }

      // Try to create a file in those places.
      for (String place : places) {
        File nnf = new File(place + "rj_nonexistingname");
        try {
          // if that does not fail we have custom write access
          if (nnf.createNewFile()) {
            nnf.delete();

            return true;
          }
        }
        catch (Exception e) {
        }
      }

      // Try to run 'su' command.
      if (shellCommandAvailable("su")) {
        return true;
      }

      // Run 'ps' command; its result is not used.
      shellCommandAvailable("ps");
    }
    catch (Exception e) {
    }

    // Check for known root app.
    try {
      if (new File("/system/app/Superuser.apk").exists()) {
        return true;
      }
    }
    catch (Exception ex) {
    }

    return false;
  }

  protected static boolean isBusyboxAvailable() {
    return shellCommandAvailable("busybox");
  }

  /**
   * True means only that the process could be started. It is destroyed at once and its exit code
   * is never read.
   */
  private static boolean shellCommandAvailable(String command) {
    try {
      Process p = Runtime.getRuntime().exec(command);

      p.destroy();

      return true;
    }
    catch (Exception e) {
    }

    return false;
  }

  public static boolean isEmulator() {
    // Matches only models whose name starts with one of these prefixes.
    return Build.MODEL.startsWith("sdk") ||
           Build.MODEL.startsWith("Android SDK");
  }

  public static boolean isDebuggable(Context context) {
    return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
  }
}
