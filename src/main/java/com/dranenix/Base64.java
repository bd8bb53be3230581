/*
 * Base64 encoding and decoding of strings handled as ISO-8859-1 bytes, one char per byte, using
 * the standard alphabet and '=' padding. Each direction walks a state counter s through a 3-byte
 * or 4-char group, carrying leftover bits between steps.
 */
package com.dranenix;

import java.io.UnsupportedEncodingException;

public final class Base64 {
  private static String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

  public static String encode(final String origstring) {
    String encstring = "?";
    char b[] = new char[4];
    int s = 1;
    int c = 0;
    StringBuffer buf = new StringBuffer();
    byte[] bytes;

    try {

      bytes = origstring.getBytes("ISO-8859-1");

      for (int i = 0; i < bytes.length; i++) {
        int ec;
        // Java bytes are signed, so negative ones are mapped to 128..255: byte -1 gives 0x7F + 128
        // = 255.
        if (bytes[i] >= 0)
          ec = bytes[i];
        else
          ec = (0x7F & bytes[i]) + 128;
        // Trace for "Man" (77, 97, 110): s1 gives 77>>>2 = 19 'T' and carries 1. s2 gives 16|6 =
        // 22 'W' and carries 1. s3 gives 4|1 = 5 'F' and 110&63 = 46 'u', for "TWFu".
        switch (s) {
          case 1: // first 6 bits
            b[0] = BASE64.charAt(ec >>> 2);
            c = ec & 0x03; // carry 2 bits
            break;
          case 2: // second 6 bits
            b[1] = BASE64.charAt((c << 4) | (ec >>> 4));
            c = ec & 0x0F; // carry 4 bits
            break;
          case 3: // third 6 bits
            b[2] = BASE64.charAt((c << 2) |
                (ec >>> 6));
            b[3] = BASE64.charAt(ec & 0x3F);
            buf.append(b);
            break;
        }
        if (s < 3)
          s++;
        else
          s = 1;
      }
      // s shows how many bytes are left over. s=2 means one byte and two '='; s=3 means two bytes
      // and one '='; s=1 means none. Example: "M" gives 'T' with carry 1, then 1<<4 = 16 'Q', for
      // "TQ==".
      switch (s) {
        case 2:
          b[1] = BASE64.charAt((c << 4)); // 0000
          b[2] = b[3] = '=';
          buf.append(b);
          break;
        case 3:
          b[2] = BASE64.charAt((c << 2)); // 00
          b[3] = '=';
          buf.append(b);
          break;
      }
      encstring = buf.toString();
    } catch (final UnsupportedEncodingException e) {
      // Every Java platform must support ISO-8859-1, so an empty result here would need a
      // nonstandard runtime.
      encstring = "";
    }

    return encstring;
  }

  /**
   * Returns null for any character outside the alphabet, for bad padding, or for an unpadded
   * partial group. Decoding stops at the first '='.
   */
  public static String decode(final String data) {
    String decstring = "?";

    int s = 1;
    int ec;
    byte b[] = new byte[3];
    int length = data.length();
    StringBuffer buf = new StringBuffer(length);

    int i;
    for (i = 0; i < length; i++) {
      int c = data.charAt(i);

      if (c >= 'A' && c <= 'Z')
        ec = c - 'A';
      else if (c >= 'a' && c <= 'z')
        ec = c - 'a' + 26;
      else if (c >= '0' && c <= '9')
        ec = c - '0' + 52;
      else if (c == '+')
        ec = 62;
      else if (c == '/')
        ec = 63;
      else if (c == '=')
        break;
      else
        return null;
      switch (s) {
        case 1:
          b[0] = (byte) (ec << 2);
          break;
        case 2:
          b[0] |= (byte) (ec >>> 4);
          b[1] = (byte) ((ec & 0x0F) << 4);
          break;
        case 3:
          b[1] |= (byte) (ec >>> 2);
          b[2] = (byte) ((ec & 0x03) << 6);
          break;
        case 4:
          b[2] |= (byte) (ec);
          try {
            buf.append(new String(b, 0, b.length, "ISO-8859-1"));
          } catch (final UnsupportedEncodingException e) {
            return "";
          }
          break;
      }
      if (s < 4)
        s++;
      else
        s = 1;
    }
    // i < length only when the loop stopped at '='. s=3 means two chars, giving one byte, and
    // needs "=="; s=4 means three chars, giving two bytes, and needs "=". With no '=', s must be
    // back at 1.
    if (i < data.length())
      switch (s) {
        case 3:
          try {
            buf.append(new String(b, 0, 1, "ISO-8859-1"));
          } catch (final UnsupportedEncodingException e) {
            return "";
          }
          if ((data.charAt(i) != '=') || (data.charAt(i + 1) != '='))
            return null;
          break;
        case 4:
          try {
            buf.append(new String(b, 0, 2, "ISO-8859-1"));
          } catch (final UnsupportedEncodingException e) {
            return "";
          }
          if (data.charAt(i) != '=')
            return null;
          break;
        default:
          return null;
      }
    else if (s != 1)
      return null;
    decstring = buf.toString();
    return decstring;
  }
}
