/*
 * Guesses a file's text encoding. A byte order mark decides first; otherwise ICU's CharsetDetector
 * lists candidate charsets, ZHComparator sorts them, and the first name the JVM supports wins. The
 * sort puts full-confidence matches first, then UTF-8 and Chinese GB charsets, then ISO-8859-1,
 * then Chinese, English or language-less matches. An unreadable file or any failure yields the
 * caller's default.
 */
package cn.com.solbevel.java.util;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;

public class Sky_CharacterEnding {

  public static class ZHComparator implements Comparator<CharsetMatch> {

    /**
     * True when the upper-cased name starts with "GB" and ICU reports Chinese as the language,
     * e.g. GB18030 with language "zh".
     */
    public boolean isGB(CharsetMatch match) {

      final String tempSting = match.getName().toUpperCase(Locale.ENGLISH);
      if (tempSting.startsWith("GB")
        && Locale.CHINESE.getLanguage().equals(match.getLanguage())) {
        return true;
      }

      return false;
    }

    /**
     * Only a UTF-8 match with no language counts, so a language-tagged UTF-8 match is not treated
     * as UTF-8 here.
     */
    public boolean isUTF8(CharsetMatch match) {
      if (match.getName().equalsIgnoreCase("UTF-8")
        && match.getLanguage() == null) {
        return true;
      }
      return false;
    }

    public boolean isUNICODE(CharsetMatch match) {

      final String tempSting = match.getName().toUpperCase(Locale.ENGLISH);

      if ((tempSting.startsWith("UTF-")) && match.getLanguage() == null) {
        return true;
      }
      return false;
    }

    public boolean isUTF8OrGB(CharsetMatch match) {
      return isUTF8(match) || isGB(match);
    }

    public boolean isISO88591(CharsetMatch match) {
      return match.getName().equalsIgnoreCase("ISO-8859-1");
    }

    /**
     * A null language counts too, which covers the Unicode matches ICU reports without one.
     */
    public boolean isCnOrEn(CharsetMatch match) {
      return Locale.CHINESE.getLanguage().equals(match.getLanguage())
        || Locale.ENGLISH.getLanguage().equals(match.getLanguage())
        || (match.getLanguage() == null);
    }

    @Override
    public int compare(CharsetMatch o1, CharsetMatch o2) {

      // A match at confidence 100 sorts before one below it, whatever its charset.
      if ((o1.getConfidence() != 100) && (o2.getConfidence() == 100)) {
        return 1;
      }
      if ((o1.getConfidence() == 100) && (o2.getConfidence() != 100)) {
        return -1;
      }

      // Equal confidence puts UTF-8 before GB; otherwise higher confidence first, e.g. o1 at 80
      // and o2 at 60 gives 60 - 80 = -20, so o1 leads.
      if (isUTF8OrGB(o1) && isUTF8OrGB(o2)) {
        if (o1.getConfidence() == o2.getConfidence()) {
          return isUTF8(o1) ? -1 : 1;// utf默认前面
        } else {
          return o2.getConfidence() - o1.getConfidence();
        }
      }else if((!isUTF8OrGB(o1)) && (isUTF8OrGB(o2))) {
        return 1;
      }else if((isUTF8OrGB(o1)) && (!isUTF8OrGB(o2))) {
        return -1;
      }

      // Reached only when neither side is UTF-8 or GB; ISO-8859-1 on either side is put first.
      if (isISO88591(o2)) {
        return 1;
      } else if (isISO88591(o1)) {
        return -1;
      }

      if (isCnOrEn(o1) && isCnOrEn(o2)) {
        if (o1.getConfidence() == o2.getConfidence()) {

          // With unequal confidence this branch returns nothing and control falls to the
          // descending-confidence rule below.
          return isUNICODE(o1) ? -1 : 1;// utf默认前面
        }
      } else if (!isCnOrEn(o1) && isCnOrEn(o2)) {
        return 1;
      } else if (isCnOrEn(o1) && !isCnOrEn(o2)) {
        return -1;
      }

      return o2.getConfidence() - o1.getConfidence();
    }

  }

  public static String getFileEncoding(File file, String defaultEncoding) {
    String result = defaultEncoding;
    if (file.canRead()) {
      try (final FileInputStream inputStream = new FileInputStream(file);
        final BOMInputStream bomIn = new BOMInputStream(inputStream, ByteOrderMark.UTF_8,
          ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_32BE,
          ByteOrderMark.UTF_32LE);
        final BufferedInputStream in = new BufferedInputStream(bomIn);) {
        // Non-null only when the stream starts with one of the five listed marks.
        final String charSetName = bomIn.getBOMCharsetName();
        if (charSetName != null) {
          return charSetName;
        }
        final CharsetDetector detector = new CharsetDetector();
        // The detector is fed the buffered stream because ICU's setText(InputStream) needs mark
        // and reset support.
        detector.setText(in);
        final CharsetMatch[] matchs = detector.detectAll();
        Arrays.sort(matchs, new ZHComparator());

        for (final CharsetMatch match : matchs) {
          // Skipping names the JVM cannot load means the caller can always open the file with the
          // returned name.
          if (Charset.isSupported(match.getName())) {
            result = match.getName();
            break;
          }
        }
      } catch (Throwable e) {
        LoggerUtil.getLogger().error("获取文件" + file.getPath() + "的编码错误", e);
      }
    }
    return result;
  }
}
