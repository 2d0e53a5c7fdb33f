package cn.com.solbevel.messaging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A message, which can contain a descriptive error string and may be invoked
 * with {@code ${<num>}} parameter substitution for convenience.
 *
 *
 */
public class Message implements Serializable, SkyMessageHolder {
	/**
	 * No severity specified.
	 */
	public static final int UNKNOWN = 0;
	/**
	 * Purely informational message.
	 */
	public static final int INFORMATIONAL = 1;
	/**
	 * Very verbose informational message.
	 */
	public static final int INFO_VERBOSE = 2;
	/**
	 * A non-fatal error that the user needs to be warned about.
	 */
	public static final int WARNING = 3;
	/**
	 * An error that the user needs to know about.
	 */
	public static final int ERROR = 4;
	/**
	 * A log message.
	 */
	public static final int LOG = 5;
	/**
	 * Failed assertions and the like.
	 */
	public static final int INTERNAL_WARNING = 6;
	/**
	 * An exception.
	 */
	public static final int EXCEPTION = 7;
	/**
	 * A clear programming bug.
	 */
	public static final int BUG = 8;
	/**
	 * A very verbose log message.
	 */
	public static final int LOG_VERBOSE = 9;
	/**
	 * A high-level log message about status.
	 */
	public static final int LOG_STATUS = 10;

	private final int severity;
	/**
	 * -1 marks a message built from literal text. An int constructor given -1 is treated the same
	 * way, and because its text is null it renders as an empty string.
	 */
	private final int errorCode;
	private final String message;
	/**
	 * Never null: it stays empty when a null array is passed. Its elements must be serializable
	 * for the message to serialize.
	 */
	private ArrayList parameters = new ArrayList();

	/**
	 * Retrieve a message.
	 *
	 * @param severity the message severity.  Should be WARNING, ERROR, INFORMATIONAL or BUG.
	 * @param text     the locale string parameterization to apply
	 */
	public Message(int severity, String text) {
		this.severity = severity;
		this.errorCode = -1;
		this.message = text;
	}

	/**
	 * Retrieve a message.
	 *
	 * @param severity   the message severity.  Should be WARNING, ERROR, INFORMATIONAL or BUG.
	 * @param text       the locale string parameterization to apply
	 * @param parameters the optional parameters for parameterization
	 */
	public Message(int severity, String text, Object... parameters) {
		this.severity = severity;
		this.errorCode = -1;
		this.message = text;

		if (parameters != null) {
			// Copied out of the fixed-size Arrays.asList view so that setParameter can append.
			// Later changes to the caller's array do not reach this list.
			this.parameters = new ArrayList(Arrays.asList(parameters));
		}
	}

	/**
	 * Retrieve a message.
	 *
	 * @param severity   the message severity.  Should be WARNING, ERROR, INFORMATIONAL or BUG.
	 * @param errorCode  the error code, to be internally converted into a key into a message.properties
	 * @param parameters the optional parameters for parameterization
	 */
	public Message(int severity, int errorCode, Object... parameters) {
		this.severity = severity;
		this.errorCode = errorCode;
		this.message = null;

		if (parameters != null) {
			this.parameters = new ArrayList(Arrays.asList(parameters));
		}
	}

	/**
	 * Set a parameter for later lazy evaluation when the message is stringified.
	 *
	 * @param i     the zero-formatted index for the parameter
	 * @param value the new object to put in the value
	 */
	public void setParameter(int i, Object value) {
		// Pads with nulls up to index i. For example, setParameter(3, x) on an empty list gives
		// [null, null, null, x], and the nulls render as (?). A negative i throws
		// IndexOutOfBoundsException.
		while (parameters.size() < i + 1) {
			parameters.add(null);
		}
		parameters.set(i, value);
	}

	/**
	 * This is an internal function used for the true lazy evaluation of non-optional SkyMessages.
	 *
	 * @return true iff this message can generate a locale-specific translation, false iff it is parameterized only locally
	 */
	public boolean hasErrorCode() {
		if (errorCode != -1)
			return true;
		else
			return false;
	}

	/**
	 * This is an internal function used for the true lazy evaluation of non-optional descriptor objects.
	 *
	 * @return the error code, or -1 for locally-parameterized error messages
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Return the severity of the message.
	 *
	 * @return the message severity.  Corresponds to the severity constants for the class.
	 */
	public int getSeverity() {
		return severity;
	}

	/**
	 * Return the parametrized, locale-specific message.
	 *
	 * @return the parametrized, locale-specific message
	 */
	public String getLocalizedMessage() {
		if (hasErrorCode()) {
			// The decimal form of the error code is the lookup key, e.g. 1203 becomes "1203". A
			// miss returns "UNKNOWN_MESSAGE : 1203", which is parameterized like any other text.
			String localMsg = MessageManager.getLocalizedMessage(Integer.toString(errorCode));
			return parameterize(localMsg);
		} else {
			return parameterize(message);
		}
	}

	/**
	 * Return the parametrized, locale-specific message.
	 *
	 * @param bundleName name of the resource bundle to check for localization
	 * @return the parametrized, locale-specific message
	 */
	public String getLocalizedMessage(String bundleName) {
		if (hasErrorCode()) {
			// Only the named bundle set is searched, though a localization delegate still takes
			// precedence.
			String localMsg = MessageManager.getLocalizedMessage(Integer.toString(errorCode), bundleName);
			return parameterize(localMsg);
		} else {
			return parameterize(message);
		}
	}

	/**
	 * @return a locale-neutral symbolic representation of the message.
	 */
	public String getSymbolicMessage() {
		StringBuffer buf = new StringBuffer();
		getSymbolicMessage(buf);
		return buf.toString();
	}

	/**
	 * derives a locale-neutral symbolic representation of the message.
	 *
	 * @param buf is a buffer to append the symbolic message to.
	 */
	public void getSymbolicMessage(StringBuffer buf) {
		// Writes the error code rather than translated text, so the result is the same in every
		// locale. Nested Message parameters are written symbolically in place, e.g. code 7 with
		// parameters [null, code 3] gives 7(null,3). With no parameters the parentheses are
		// omitted.
		if (hasErrorCode())
			buf.append(errorCode);
		else
			quote(buf, message);
		if (parameters.isEmpty())
			return;
		buf.append('(');
		String sep = "";
		for (int i = 0; i < parameters.size(); i++) {
			Object parameter = parameters.get(i);
			buf.append(sep);
			if (parameter == null)
				buf.append("null");
			else if (parameter instanceof Message)
				((Message) parameter).getSymbolicMessage(buf);
			else
				quote(buf, parameter.toString());
			sep = ",";
		}
		buf.append(')');
	}

	/**
	 * Writes an opening quote and then the text. A quote character is doubled, printable ASCII
	 * 32..126 is copied, and any other char becomes '#' plus hex between quotes, e.g. a tab
	 * becomes '#09'.
	 */
	private static void quote(StringBuffer buf, String s) {
		buf.append("'");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'') {
				buf.append('\'');
				buf.append('\'');
			} else if (c >= 32 && c <= 126)
				buf.append(c);
			else {
				buf.append('\'');
				buf.append('#');
				hex(buf, c);
				buf.append('\'');
			}
		}
	}

	private static final String HEX = "0123456789abcdef";

	/**
	 * Writes two hex digits for chars up to 255 and four above, e.g. 0xE9 gives e9 and 0x4E2D
	 * gives 4e2d. c >> 12 needs no mask because a char has only 16 bits.
	 */
	private static void hex(StringBuffer buf, char c) {
		if (c > 255) {
			buf.append(HEX.charAt((c >> 12)));
			buf.append(HEX.charAt((c >> 8) & 15));
		}
		buf.append(HEX.charAt((c >> 4) & 15));
		buf.append(HEX.charAt(c & 15));
	}

	/**
	 * Retrieve an Iterator over this message's parameters.
	 *
	 * @return an Iterator over this message's parameters.
	 */
	public Iterator getParameters() {
		return parameters.iterator();
	}

	/**
	 * Print the parameterized, locale-specific message.
	 */
	public String toString() {
		return getLocalizedMessage();
	}

	/**
	 * @return the java.util.logging log level corresponding to this severity.
	 */
	public String getLogLevel() {
		// Returns a java.util.logging level name. severity must be 0..10, or this throws
		// ArrayIndexOutOfBoundsException.
		return severityToLogLevel[severity];
	}

	/**
	 * We're already a SkyMessage.
	 *
	 * @return this object.
	 * @see cn.com.solbevel.messaging.SkyMessageHolder#getSkyMessage()
	 */
	public Message getSkyMessage() {
		return this;
	}

	/**
	 * Replaces ${n} with parameter n, and a null msg gives "". An unclosed "${" and everything
	 * after it are copied unchanged. A non-numeric name such as ${x} stays literal. A missing,
	 * negative or null parameter gives (?). Example: "File ${0} in ${1}" with ["a.txt"] gives
	 * "File a.txt in (?)".
	 */
	private String parameterize(String msg) {
		if (msg == null)
			return "";
		StringBuffer result = new StringBuffer();
		int segStart = 0;
		while (true) {
			int segEnd = msg.indexOf("${", segStart);
			if (segEnd == -1) {
				result.append(msg.substring(segStart));
			} else {
				int varEnd = msg.indexOf('}', segEnd);
				if (varEnd != -1) {
					result.append(msg.substring(segStart, segEnd));
					String var = msg.substring(segEnd + 2, varEnd);
					String val;
					try {
						int pno = Integer.parseInt(var);
						// A Message parameter is localized recursively with the default bundles,
						// even when the outer message used a named bundle.
						Object param = parameters.get(pno);
						if (param == null)
							val = "(?)";
						else if (param instanceof Message)
							val = ((Message) param).getLocalizedMessage();
						else
							val = param.toString();
					} catch (NumberFormatException nfe) {
						val = "${" + var + "}";
					} catch (IndexOutOfBoundsException aie) {
						val = "(?)";
					}
					result.append(val);
					// Scanning resumes after the '}', so substituted values are never scanned for
					// ${ again.
					segStart = varEnd + 1;
					continue;
				} else {
					result.append(msg.substring(segEnd));
				}
			}
			break;
		}
		return result.toString();
	}

	/**
	 * A condensed message catalog entry.
	 */
	public abstract static class Code {
		/**
		 * Catalog index of message.
		 */
		public final int index;

		/**
		 * Initialize a message catalog entry.
		 *
		 * @param code catalog index of message.
		 */
		public Code(int code) {
			// index is used directly as the error code, so -1 would make the message count as
			// literal text.
			this.index = code;
		}

		/**
		 * Use this to pass numbers of parameters by reference.
		 *
		 * @return the number of parameters this message expects to receive.
		 */
		public abstract int getNumParams();
	}

	/**
	 * A condensed message catalog entry for a message with a variable number of parameters.
	 */
	public final static class CodeV extends Code {
		/**
		 * numParams is only reported by getNumParams; nothing checks it against the parameters
		 * actually passed.
		 */
		public CodeV(int code, int numParams) {
			super(code);
			this.numParams = numParams;
		}

		@Override
		public int getNumParams() {
			return numParams;
		}

		private final int numParams;

	}

	/**
	 * A very condensed message catalog entry.
	 */
	public abstract static class CodeF extends Code {
		public CodeF(int code) {
			super(code);
		}
	}

	/**
	 * A condensed message catalog entry taking no parameters.
	 */
	public final static class Code0 extends CodeF {
		public Code0(int code) {
			super(code);
		}

		@Override
		public int getNumParams() {
			return 0;
		}

		public Message mk() {
			// All mk factories use severity UNKNOWN, which maps to log level ALL.
			return new Message(UNKNOWN, index, (Object[]) null);
		}
	}

	/**
	 * A condensed message catalog entry taking one parameter.
	 */
	public final static class Code1 extends CodeF {
		public Code1(int code) {
			super(code);
		}

		@Override
		public int getNumParams() {
			return 1;
		}

		public Message mk(Object param1) {
			return new Message(UNKNOWN, index, new Object[]{param1});
		}
	}

	/**
	 * A condensed message catalog entry taking two parameters
	 */
	public final static class Code2 extends CodeF {
		public Code2(int code) {
			super(code);
		}

		@Override
		public int getNumParams() {
			return 2;
		}

		public Message mk(Object param1, Object param2) {
			return new Message(UNKNOWN, index, new Object[]{param1, param2});
		}
	}

	/**
	 * A condensed message catalog entry taking three parameters.
	 */
	public final static class Code3 extends CodeF {
		public Code3(int code) {
			super(code);
		}

		@Override
		public int getNumParams() {
			return 3;
		}

		public Message mk(Object param1, Object param2, Object param3) {
			return new Message(UNKNOWN, index, new Object[]{param1, param2, param3});
		}
	}

	/**
	 * A condensed message catalog entry taking four parameters.
	 */
	public final static class Code4 extends CodeF {
		public Code4(int code) {
			super(code);
		}

		@Override
		public int getNumParams() {
			return 4;
		}

		public Message mk(Object param1, Object param2, Object param3, Object param4) {
			return new Message(UNKNOWN, index, new Object[]{param1, param2, param3, param4});
		}
	}

	/**
	 * A condensed message catalog entry taking five parameters.
	 */
	public final static class Code5 extends CodeF {
		public Code5(int code) {
			super(code);
		}

		@Override
		public int getNumParams() {
			return 5;
		}

		public Message mk(Object param1, Object param2, Object param3, Object param4, Object param5) {
			return new Message(UNKNOWN, index, new Object[]{param1, param2, param3, param4, param5});
		}
	}

	/**
	 * Initialize a condensed message instance.
	 *
	 * @param severity severity of the message
	 * @param ec       code of the message type
	 */
	public Message(int severity, Code0 ec) {
		// The cast passes null as the whole array, not as one null parameter, so the list stays
		// empty.
		this(severity, ec.index, (Object[]) null);
	}

	/**
	 * Initialize a condensed message instance.
	 *
	 * @param severity severity of the message
	 * @param ec       code of the message type
	 * @param param1   first parameter
	 */
	public Message(int severity, Code1 ec, Object param1) {
		this(severity, ec.index, new Object[]{param1});
	}

	/**
	 * Initialize a condensed message instance.
	 *
	 * @param severity severity of the message
	 * @param ec       code of the message type
	 * @param param1   first parameter
	 * @param param2   second parameter
	 */
	public Message(int severity, Code2 ec, Object param1, Object param2) {
		this(severity, ec.index, new Object[]{param1, param2});
	}

	/**
	 * Initialize a condensed message instance.
	 *
	 * @param severity severity of the message
	 * @param ec       code of the message type
	 * @param param1   first parameter
	 * @param param2   second parameter
	 * @param param3   third parameter
	 */
	public Message(int severity, Code3 ec, Object param1, Object param2, Object param3) {
		this(severity, ec.index, new Object[]{param1, param2, param3});
	}

	/**
	 * Initialize a condensed message instance.
	 *
	 * @param severity severity of the message
	 * @param ec       code of the message type
	 * @param param1   first parameter
	 * @param param2   second parameter
	 * @param param3   third parameter
	 * @param param4   fourth parameter
	 */
	public Message(int severity, Code4 ec, Object param1, Object param2, Object param3, Object param4) {
		this(severity, ec.index, new Object[]{param1, param2, param3, param4});
	}

	/**
	 * Initialize a condensed message instance.
	 *
	 * @param severity severity of the message
	 * @param ec       code of the message type
	 * @param param1   first parameter
	 * @param param2   second parameter
	 * @param param3   third parameter
	 * @param param4   fourth parameter
	 * @param param5   fifth parameter
	 */
	public Message(int severity, Code5 ec, Object param1, Object param2, Object param3, Object param4,
				   Object param5) {
		this(severity, ec.index, new Object[]{param1, param2, param3, param4, param5});
	}

	/**
	 * Initialize a condensed message instance.
	 *
	 * @param severity severity of the message
	 * @param ec       code of the message type
	 * @param params   parameters
	 */
	public Message(int severity, CodeV ec, Object[] params) {
		this(severity, ec.index, params);
	}

	/**
	 * @return a new message instance.
	 * @param ec code of the message type.
	 */
	public static Message mk(Code0 ec) {
		return new Message(UNKNOWN, ec.index, (Object[]) null);
	}

	/**
	 * @return a new message instance.
	 * @param ec     code of the message type
	 * @param param1 first parameter
	 */
	public static Message mk(Code1 ec, Object param1) {
		return new Message(UNKNOWN, ec.index, new Object[]{param1});
	}

	/**
	 * @return a new message instance.
	 * @param ec     code of the message type
	 * @param param1 first parameter
	 * @param param2 second parameter
	 */
	public static Message mk(Code2 ec, Object param1, Object param2) {
		return new Message(UNKNOWN, ec.index, new Object[]{param1, param2});
	}

	/**
	 * @return a new message instance.
	 * @param ec     code of the message type
	 * @param param1 first parameter
	 * @param param2 second parameter
	 * @param param3 third parameter
	 */
	public static Message mk(Code3 ec, Object param1, Object param2, Object param3) {
		return new Message(UNKNOWN, ec.index, new Object[]{param1, param2, param3});
	}

	/**
	 * @return a new message instance.
	 * @param ec     code of the message type
	 * @param param1 first parameter
	 * @param param2 second parameter
	 * @param param3 third parameter
	 * @param param4 fourth parameter
	 */
	public static Message mk(Code4 ec, Object param1, Object param2, Object param3, Object param4) {
		return new Message(UNKNOWN, ec.index, new Object[]{param1, param2, param3, param4});
	}

	/**
	 * @return a new message instance.
	 * @param ec     code of the message type
	 * @param param1 first parameter
	 * @param param2 second parameter
	 * @param param3 third parameter
	 * @param param4 fourth parameter
	 * @param param5 fifth parameter
	 */
	public static Message mk(Code5 ec, Object param1, Object param2, Object param3, Object param4, Object param5) {
		return new Message(UNKNOWN, ec.index, new Object[]{param1, param2, param3, param4, param5});
	}

	/**
	 * @return a new message instance.
	 * @param ec       code of the message type
	 * @param params   parameters
	 */
	public static Message mk(CodeV ec, Object[] params) {
		return new Message(UNKNOWN, ec.index, params);
	}

	/**
	 * @return a new message instance.
	 * @param ec code of the message type
	 */
	public static Message mk(int ec) {
		return new Message(UNKNOWN, ec, (Object[]) null);
	}

	/**
	 * @return a new message instance.
	 * @param ec       code of the message type
	 * @param params   parameters
	 */
	public static Message mk(int ec, Object... params) {
		// mk(7) with no parameters resolves to mk(int) above, because the fixed-arity overload is
		// chosen before varargs.
		return new Message(UNKNOWN, ec, params);
	}

	/**
	 * Indexed by the severity constants, so the order must match them, from entry 0 for UNKNOWN to
	 * entry 10 for LOG_STATUS. Every name is one that Level.parse accepts.
	 */
	private static String severityToLogLevel[] = new String[]{
			"ALL",// UNKNOWN
			"INFO",// INFORMATIONAL
			"INFO",// INFO_VERBOSE
			"WARNING",// WARNING
			"SEVERE",// ERROR
			"FINE",// LOG
			"WARNING",// INTERNAL_WARNING
			"SEVERE",// EXCEPTION
			"SEVERE",// BUG
			"FINEST",// LOG_VERBOSE
			"INFO",// LOG_STATUS
	};
}
