package welroren.secsignerext;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;

/**
 * Helpers for escaping and decoding XML text.
 */
public class XmlUtil {

	/**
	 * Replace the characters that XML reserves by their predefined entities.
	 * @param text text to escape.
	 * @return escaped text.
	 */
	public static String escape(String text) {
		StringBuilder builder = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
			case '&':
				builder.append("&amp;");
				break;
			case '<':
				builder.append("&lt;");
				break;
			case '>':
				builder.append("&gt;");
				break;
			// Both quote characters are escaped, so the result fits inside either kind of
			// attribute quoting.
			case '"':
				builder.append("&quot;");
				break;
			case '\'':
				builder.append("&apos;");
				break;
			default:
				builder.append(ch);
			}
		}
		return builder.toString();
	}

	/**
	 * Replace the predefined entities and character references by their characters.
	 * Other entity references are kept as they are.
	 * @param text text to unescape.
	 * @return unescaped text.
	 */
	public static String unescape(String text) {
		StringBuilder builder = new StringBuilder(text.length());
		int idx = 0;
		while (idx < text.length()) {
			char ch = text.charAt(idx++);
			// Only '&' can start a reference. Anything unresolved is copied one character at a
			// time.
			int end = (ch == '&') ? text.indexOf(';', idx) : -1;
			// Requiring end > idx rejects the empty name in "&;".
			String replacement = (end > idx) ? resolveEntity(text.substring(idx, end)) : null;
			if (replacement == null) {
				builder.append(ch);
			}
			else {
				builder.append(replacement);
				// The replacement is not scanned again, so "&amp;lt;" becomes "&lt;", not "<".
				idx = end + 1;
			}
		}
		return builder.toString();
	}

	/**
	 * @param name entity name between '&amp;' and ';'.
	 * @return the text of a predefined entity or a character reference, or null.
	 */
	private static String resolveEntity(String name) {
		switch (name) {
		case "amp":
			return "&";
		case "lt":
			return "<";
		case "gt":
			return ">";
		case "quot":
			return "\"";
		case "apos":
			return "'";
		}
		// NumberFormatException and the invalid code point error of Character.toChars are both
		// IllegalArgumentException, so either one yields null.
		try {
			if (name.startsWith("#x") || name.startsWith("#X")) {
				return new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
			}
			if (name.startsWith("#")) {
				return new String(Character.toChars(Integer.parseInt(name.substring(1))));
			}
		}
		catch (IllegalArgumentException e) {
			// not a character reference
		}
		return null;
	}

	/**
	 * Decode XML document data with the given character encoding.
	 * @param data XML document data.
	 * @param encoding name of the character encoding.
	 * @return decoded document.
	 * @throws ParseException if the encoding is unknown.
	 */
	public static String decodeBytes(byte[] data, String encoding) throws ParseException {
		try {
			return new String(data, encoding);
		}
		catch (UnsupportedEncodingException e) {
			throw new ParseException("Unknown XML encoding " + encoding + ": " + e, 0);
		}
	}
}
