package cn.com.solbevel.scan.util;

/**
 * Heuristic text encoder to make it so that when the encoded text is placed in
 * XML, it comes out much the same as was placed in to XML. There are some
 * valid characters in some versions of XML that are not valid in other
 * versions. Also, there are some invalid sequences such as "]]>" that will not
 * appear literally even if placed in CDATA.
 * The simplest thing to do is convert any non-printable character in to hex
 * digits. The problem with this approach is texts will become difficult to read.
 * It is better to have a more humanistic approach as we do now. We currently
 * only escape characters that would be very difficult to put in the XML
 * document.
 * 
 */
public class Xml1TextEncoder {
	/**
	 * Each escape is this character followed by exactly four lowercase hex digits, so the
	 * character itself must also be escaped.
	 */
	private static final char ESCAPE_CHAR = '*';
	private static final String HEX_DIGITS = "0123456789abcdef";

	/**
	 * 要在整个 xml的输出过程中进行转换   将所有的 * ------> *002a
	 */
	public static String encode(String s) {
		if (s == null)
			return null;
		// The scan copies nothing until the first character that needs escaping. A string with
		// none comes back as the same instance.
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (needToEscape(c)) {
				StringBuffer b = new StringBuffer(s.length() + 5);
				b.append(s.substring(0, i));
				b.append(ESCAPE_CHAR);
				appendHexCode(b, c);
				// Steps past the character that was just escaped before the copying loop resumes.
				i++;
				for (; i < s.length(); i++) {
					c = s.charAt(i);
					if (needToEscape(c)) {
						b.append(ESCAPE_CHAR);
						appendHexCode(b, c);
					} else
						b.append(c);
				}
				return b.toString();
			}
		}
		return s;
	}

	/**
	 * Writes c as four lowercase hex digits, high nibble first. For example, '*' (0x2a) becomes
	 * "002a".
	 */
	private static void appendHexCode(StringBuffer b, char c) {
		for (int shift = 12; shift >= 0; shift -= 4) {
			// A char is never negative, so shifting and taking % 16 always yields 0..15.
			int digit = (c >>> shift) % 16;
			b.append(HEX_DIGITS.charAt(digit));
		}
	}

	/**
	 * 要在整个 xml的输出过程中未将其进行我们自己需要的转换    将*002a ------> *
	 */
	public static String decode(String s) {
		if (s == null)
			return null;
		// Any escape character not followed by four lowercase hex digits makes the whole input
		// come back unchanged, not partly decoded.
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == ESCAPE_CHAR) {
				StringBuffer b = new StringBuffer(s.length() + 5);
				b.append(s.substring(0, i));
				i++;
				int newPos = appendUndoHexCode(b, s, i);
				if (newPos == i)
					return s;
				i = newPos;
				while (i < s.length()) {
					c = s.charAt(i);
					if (c == ESCAPE_CHAR) {
						i++;
						newPos = appendUndoHexCode(b, s, i);
						if (newPos == i)
							return s;
						i = newPos;
					} else {
						b.append(c);
						i++;
					}
				}
				return b.toString();
			}
		}
		return s;
	}

	/**
	 * Appends the decoded character and returns pos + 4. On failure it returns pos itself, which
	 * callers test for. Uppercase digits fail because HEX_DIGITS is lowercase.
	 */
	private static int appendUndoHexCode(StringBuffer b, String s, int pos) {
		if (pos + 4 > s.length())
			return pos;
		int value = 0;
		int end = pos + 4;
		for (int i = pos; i < end; i++) {
			char c = s.charAt(i);
			int digit = HEX_DIGITS.indexOf(c);
			if (digit < 0)
				return pos;
			value <<= 4;
			value += digit;
		}
		// Four hex digits give at most 0xffff, so the cast to char loses nothing.
		assert value >= 0 && value <= ((1 << 16) - 1) : "value = " + value;
		b.append((char) value);
		return pos + 4;
	}

	/**
	 * Escapes ESCAPE_CHAR and every character outside tab, LF, CR, 0x20..0xD7FF and
	 * 0xE000..0xFFFD. This covers other control characters, surrogate halves (a supplementary
	 * character becomes two escapes), and 0xFFFE/0xFFFF.
	 */
	private static boolean needToEscape(char c) {
		if (c != ESCAPE_CHAR
				&& (c == '\n' || c == '\r' || c == '\t'
						|| c >= ' ' && c <= 0xd7ff || c >= 0xe000 && c <= 0xfffd))
			return false;
		else
			return true;
	}
}
