/*
 * Reduces a string to an MD5 digest written as uppercase hex, after stripping all whitespace. It
 * uses one MessageDigest shared by all callers, and mk is synchronized to guard it.
 */
package cn.com.solbevel.util;

import cn.com.solbevel.messaging.MessageManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Digest {
  private static MessageDigest messageDigest;

  static {
    try {
      messageDigest = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      MessageManager.warnInternal ("unable to instantiate MD5 algorithm");
    }
  }

  private static String removeSpace(String str) {
    char[] array = str.toCharArray();
    final StringBuilder tmp = new StringBuilder();
    for (char c : array) {
      // Both checks are needed because isWhitespace skips no-break spaces, which isSpaceChar
      // catches.
      if (!Character.isWhitespace(c) && !Character.isSpaceChar(c))
        tmp.append(c);
    }
    return tmp.toString();
  }

  private static final char hex[] =
          {'0', '1', '2', '3',
           '4', '5', '6', '7',
           '8', '9', 'A', 'B',
           'C', 'D', 'E', 'F'};

  public static String toHex(byte data[]) {
    StringBuilder buf = new StringBuilder(data.length * 2);
    for (byte aData : data) {
      // The shift and mask take the high nibble, and the mask also drops sign bits, so byte 0xAB
      // (-85) gives 'A' then 'B'.
      buf.append(hex[(aData >> 4) & 0x0f]);
      buf.append(hex[aData & 0x0f]);
    }
    return buf.toString();
  }

  public synchronized static String mk(String s) {
    messageDigest.reset();
    String str = removeSpace(s);
    // Input that is empty once stripped gives the marker "<NULL>" instead of a digest; in debug
    // mode the stripped text is returned unhashed.
    if (str.equals("")) return "<NULL>";
    if (debug) return str;

    byte[] bytes = StringUtil.getBytes(removeSpace(s));
    byte[] hashed = messageDigest.digest(bytes);
    return toHex(hashed);
  }

  public static boolean isDebug() {
    return debug;
  }

  public static void setDebug(boolean debug) {
    Digest.debug = debug;
  }

  private static boolean debug = false;
}
