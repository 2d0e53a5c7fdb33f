package cn.com.solbevel.java.config.property;

import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.util.SourceFile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.input.BOMInputStream;

/**
 * Reads the java.util.Properties line format (comments, continuation lines, separators and
 * escapes) and records each property with the line it starts on.
 */
public class PropertiesParser {
	/**
	 * A comment is # or ! after optional spaces, tabs or form feeds.
	 */
	private static Pattern pComment = Pattern.compile("^[ \\t\\f]*(!|#).*");
	private static Pattern pLeadSpace = Pattern.compile("^[ \\t\\f]*(.*)");

	public static PropertiesResult parse(SourceFile sourceFile) {
		try (BOMInputStream bomInputStream = sourceFile.getBOMStream();
				InputStreamReader inputStreamReader = new InputStreamReader(bomInputStream,
						sourceFile.getEncoding())) {
			PropertiesResult result = new PropertiesResult(sourceFile);
			int lineCount = 0;
			try (BufferedReader reader = new BufferedReader(inputStreamReader)) {
				String line;
				while ((line = reader.readLine()) != null) {
					lineCount++;
					Matcher matcher = pComment.matcher(line);
					if (!matcher.matches()) {
						// strip leading white space
						line = trimLeadingSpace(line);

						// if it's a continuation line, add all consecutive continuation lines
						int continues = 0;
						while (isContinuation(line)) {
							String nextLine = reader.readLine();
							continues++;
							if (nextLine == null) {
								// malformed property file where the last line ends with
								// a backslash but there is no more line after it.
								// discard the dangling backslash
								line = line.substring(0, line.length() - 1);
								break;
							}
							line = line.substring(0, line.length() - 1) + trimLeadingSpace(nextLine);
						}

						// Blank or whitespace-only lines produce no entry.
						if (!line.isEmpty()) {
							String[] split = splitKeyValue(line);
							result.addProperty(unescape(split[0]), unescape(trimLeadingSpace(split[1])),
									lineCount);
							// Lines joined by continuation are added only after the entry is
							// recorded, so the entry keeps its first line. A property spanning
							// lines 3 to 5 is stored at line 3, and lineCount becomes 5.
							lineCount += continues;
						}
					}
				}
			}
			return result;
		} catch (Exception e) {
			LoggerUtil.getLogger().error("非法Properties文件："+sourceFile.getFilePath().getPlatformNeutralString());
			return null;
		}
	}

	/**
	 * Example: a line ending in one backslash continues, but a line ending in two backslashes ends
	 * with an escaped backslash and does not.
	 */
	private static boolean isContinuation(String line) {
		boolean isContinuation = false;

		// a line is considered a continuation line if it ends in an *odd* number
		// of backslashes
		for (int i = line.length() - 1; i >= 0; i--) {
			if (line.charAt(i) != '\\') {
				break;
			}
			isContinuation = !isContinuation;
		}

		return isContinuation;
	}

	// Java Properties files ignore leading white space
	private static String trimLeadingSpace(String line) {
		Matcher m = pLeadSpace.matcher(line);
		if (m.matches()) {
			return m.group(1);
		} else {
			return "";
		}
	}

	private static String unescape(String s) {
		StringBuilder result = new StringBuilder();
		int i = 0;
		while (true) {
			int j = s.indexOf('\\', i);
			if (j <= -1) {
				// didn't find any other backslash:
				// append the remainder character of this string:
				if (i < s.length()) {
					result.append(s.substring(i));
				}
				return result.toString();
			}
			// found a backslash
			result.append(s.substring(i, j));
			// what comes after?
			char next = s.charAt(j + 1);
			// Skips both the backslash and the escape character.
			i = j + 2;
			switch (next) {
			case 't':
				result.append('\t');
				break;
			case 'n':
				result.append('\n');
				break;
			case 'r':
				result.append('\r');
				break;
			case 'f':
				result.append('\f');
				break;
			case 'u':
				StringBuilder hex = new StringBuilder();
				// parse up to four hex digits starting at j + 2
				int scan = i;
				for (; scan < s.length() && (scan - i) < 4; scan++) {
					char charAt = s.charAt(scan);
					if (charAt >= '0' && charAt <= '9' || charAt >= 'a' && charAt <= 'f'
							|| charAt >= 'A' && charAt <= 'F') {
						hex.append(charAt);
					} else {
						break;
					}
				}
				i = scan;
				String code = hex.toString();
				if ("".equals(code)) {
					result.append("\\u");
				} else {
					char specialChar = (char) Integer.parseInt(code, 16);
					result.append(specialChar);
				}
				break;
			default:
				// append the char itself without the backslash
				result.append(next);
			}
		}
	}

	/**
	 * The key ends at the first unescaped space, tab, form feed, = or :. A single = or : after it
	 * is consumed, so "a=b" gives a and b, and "a==b" gives a and =b.
	 */
	private static String[] splitKeyValue(String pair) {
		int c = 0;
		boolean hasSeparator = false;
		for (c = 0; c < pair.length(); c++) {
			char ch = pair.charAt(c);
			switch (ch) {
			case '\\':
				c++;
				continue;
			case ' ':
			case '\t':
			case '\f':
				break;
			case '=':
			case ':':
				hasSeparator = true;
				break;
			default:
				continue;
			}
			break;
		}
		int keyEnd = c;
		// skip a single = or : separator following white space; any further
		// ones are part of the value
		c++;
		label: for (; c < pair.length(); c++) {
			char ch = pair.charAt(c);
			switch (ch) {
			case ':':
			case '=':
				if (hasSeparator) {
					break label;
				} else {
					hasSeparator = true;
				}
				continue;
			default:
				break label;
			}
		}
		String[] result = new String[2];
		result[0] = pair.substring(0, keyEnd);
		// With nothing after the separator the value is an empty string.
		result[1] = c < pair.length() ? pair.substring(c) : "";
		return result;
	}
}
