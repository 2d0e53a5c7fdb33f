package cn.com.solbevel.scan.util;

import java.util.Comparator;

/**
 * Utilities for version string comparision, by whatever precise parced-manner
 * the user would like...
 */
public final class VersionComparator {
  
  /**
   * Returns true if two version strings are equal under {@link #compareLoose},
   * which ignores leading zeros in numeric parts, so "1.01" and "1.1" are
   * considered to be the same.
   * @return true if and only if the two version strings represent the same versions. 
   */
  public static boolean equalsLoose(final String v1, final String v2) {
    return compareLoose(v1, v2)==0;
  }

  /**
   * Use this {@link Comparator} in floating version to compare {@code String}s
   * representing the version of a cmp.  Returns 0 for "1.01" and "1.1".
   */
  public static final Comparator<String> LOOSE = new Comparator<String>() {
    @Override
    public final int compare(final String a, final String b) {
      return compareLoose(a, b);
    }
  };
  
  
  /**
   * Compares two version strings character by character; runs of digits are
   * compared as numbers, ignoring their leading zeros.
   * @param a version string 1
   * @param b version string 2
   * @return 0 if the two are equal, positive if a is "higher" and negative
   * if b is "higher".
   */
  public static int compareLoose(final String a, final String b) {
    // A null argument throws NullPointerException here.
    final int al = a.length();
    final int bl = b.length();
    
    int ai = 0;
    int bi = 0;
    
    // diff algorithm is not super important, just needs to be numerically consistent
    int diff;

    while (true) {
      // pick from the strings, and compare
      char ac, bc;  
      
      // if we reach the end of one of the strings, return precedence
      if (ai >= al) return (bi-bl);
      // The check above returns bi-bl when a has run out: 0 if b ended too, otherwise negative.
      // Reaching here means only b has run out, so a is higher, e.g. "1.2.1" > "1.2".
      if (bi >= bl) return 1;
      
      ac = a.charAt(ai++);
      bc = b.charAt(bi++);
      
      // Only the sign of diff matters to callers.
      diff = ac - bc;
      if (diff == 0) continue;  // same char, go to the next char

      // unless both chars are digits, the char difference decides
      if (!isDigit(ac) || !isDigit(bc)) return diff;

      // skip leading zeros to be "loose" in our version comparison -- so
      // "1.01" == "1.1"
      if (ac == '0') {
        // If a's digits are all zeros up to a non-digit or the end, a is lower, e.g. "1.0" <
        // "1.5". Otherwise ac becomes a's first non-zero digit.
        do { if (ai < al && isDigit(ac=a.charAt(ai++))) continue; else return -1; }
        while (ac == '0');

        diff = ac - bc;  // non-zero digit found
      } else
      if (bc == '0') {
        do { if (bi < bl && isDigit(bc=b.charAt(bi++))) continue; else return 1; }
        while (bc == '0');

        diff = ac - bc;  // non-zero digit found
      }
      
      // skip to the next nondigit, 
      boolean ar,br;  // we expect these to both be true in the usual case
      // After the first differing digit, the longer digit run is greater. For "1.19" vs "1.2", the
      // '9' makes a higher even though '1' < '2'.
      do {
        ar = (ai < al && isDigit(ac = a.charAt(ai)));
        br = (bi < bl && isDigit(bc = b.charAt(bi)));
        if (ar) ai++;
        if (br) bi++;
        if (diff == 0 && ar && br) diff = ac - bc;
      } while (ar && br);
      
      // if one number has more digits, it is greater
      if (ar) return 1;
      if (br) return -1;
      
      // otherwise, continue with last diff value
      if (diff != 0) return diff;
    }
  }
  
  /**
   * Don't use this as the default, very strict.
   */

  public static boolean equalsStrict(final String v1, final String v2) {
    // Plain string equality, so "1.01" and "1.1" differ here.
    return v1.equals(v2);
  }
  
  /**
   * Use this {@link Comparator} in constant version to compare {@code String}s
   * representing the version of a cmp.  See {@link #compareStrict(String,String)}
   * to see what clients of this {@link Comparator} may expect.
   */
  public static final Comparator<String> STRICT = new Comparator<String>() {
    @Override
    public final int compare(final String a, final String b) {
      return compareStrict(a, b);
    }
  };
  
  /**
   * Like {@link #compareLoose}, but leading zeros in numeric parts are significant,
   * so "1.01" compares different than "1.1".
   */
  public static int compareStrict(final String a, final String b) {
    final int al = a.length();
    final int bl = b.length();
    
    int ai = 0;
    int bi = 0;
    
    // diff algorithm is not super important, just needs to be numerically consistent
    int diff;

    while (true) {
      // pick from the strings, and compare
      char ac, bc;  
      
      // if we reach the end of one of the strings, return precedence
      if (ai >= al) return (bi-bl);
      if (bi >= bl) return 1;
      
      ac = a.charAt(ai++);
      bc = b.charAt(bi++);
      
      diff = ac - bc;
      if (diff == 0) continue;  // same char, go to the next char

      // unless both chars are digits, the char difference decides
      if (!isDigit(ac) || !isDigit(bc)) return diff;

      // skip leading zeros; if the numbers are otherwise equal, the
      // positions reached decide the result
      if (ac == '0') {
        do { if (ai < al && isDigit(ac=a.charAt(ai++))) continue; else return -1; }
        while (ac == '0');

        diff = ac - bc;  // non-zero digit found
      } else
      if (bc == '0') {
        do { if (bi < bl && isDigit(bc=b.charAt(bi++))) continue; else return 1; }
        while (bc == '0');

        diff = ac - bc;  // non-zero digit found
      }
      
      // skip to the next nondigit, 
      boolean ar,br;  // we expect these to both be true in the usual case
      do {
        ar = (ai < al && isDigit(ac = a.charAt(ai)));
        br = (bi < bl && isDigit(bc = b.charAt(bi)));
        if (ar) ai++;
        if (br) bi++;
        if (diff == 0 && ar && br) diff = ac - bc;
      } while (ar && br);
      
      // if one number has more digits, it is greater
      if (ar) return 1;
      if (br) return -1;
      
      // otherwise, continue with last diff value
      return (diff==0?(ai-bi):diff);
    }
  }

  ///********************************************************************************************
  
  private static boolean isDigit(final char c) {
    // Only ASCII '0' to '9' count as digits here, unlike Character.isDigit.
    if (c >= '0' && c <= '9') return true;
    return false;
  }
}
