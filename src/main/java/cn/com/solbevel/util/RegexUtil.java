/*
 * Converts a wildcard pattern, in which only '*' has special meaning, into a Java regex string;
 * the Pattern overloads compile that string, with no flags by default.
 */
package cn.com.solbevel.util;

import java.util.regex.Pattern;

public class RegexUtil
{
	
	public static Pattern wildcardStringToRegexPattern(String wildcardString)
	{
		return wildcardStringToRegexPattern(wildcardString, 0);
	}

	public static Pattern wildcardStringToRegexPattern(String wildcardString, int flags)
	{
		return Pattern.compile(wildcardStringToRegexString(wildcardString), flags);
	}

	public static String wildcardStringToRegexString(String wildcardString)
	{
		if (wildcardString == null)
			return null;
		StringBuffer regex = new StringBuffer();
		for (int i = 0; i < wildcardString.length(); i++)
		{
			char c = wildcardString.charAt(i);
			switch (c)
			{
			// Each of these metacharacters gets a backslash and then falls through to default,
			// which appends the character itself, so "a.b" becomes "a\.b" and '?' matches only a
			// literal question mark.
			case 46: // '.'
			case 91: // '['
			case 123: // '{'
			case 92: // '\\'
			case 40: // '('
			case 41: // ')'
			case 124: // '|'
			case 43: // '+'
			case 94: // '^'
			case 36: // '$'
			case 93: // ']'
			case 63: // '?'
			case 125: // '}'
				regex.append("\\");

			default:
				regex.append(c);
				break;

			// This case is matched by value even though it follows default, so "*.java" becomes
			// ".*\.java".
			case 42: // '*'
				regex.append(".*");
				break;
			}
		}

		return regex.toString();
	}

	
}
