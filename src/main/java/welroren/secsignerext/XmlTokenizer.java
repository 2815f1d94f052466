package welroren.secsignerext;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Splits the text of a tag into words and quoted strings.
 * Characters are classed as whitespace, quote or word characters; a quoted string runs to the
 * next occurrence of its opening quote character, and its value is read without the quotes.
 */
public class XmlTokenizer {

	/** Token type of a word. */
	private static final int TT_WORD = -3;

	/** Type of the last token read: -1 at the end, TT_WORD, the quote character, or the character read. */
	public int tokenType;

	/** Value of the last token read: the word, the quoted text without its quotes, or the character read. */
	public String tokenValue;

	/**
	 * Read completely on the first nextToken call and not read again after that.
	 */
	private Reader reader;
	private String text;
	/**
	 * Index of the next unread character in text.
	 */
	private int position;
	private boolean commentsEnabled;
	private char wordFirst;
	private char wordLast;
	private boolean wordRangeSet;
	private ArrayList<char[]> whitespaceRanges = new ArrayList<char[]>();
	private StringBuilder quoteChars = new StringBuilder();

	public XmlTokenizer(Reader reader) {
		this.reader = reader;
		reset();
	}

	/**
	 * Clear all character classes: every character is read as a token of its own. XML comments
	 * are skipped.
	 */
	public void reset() {
		commentsEnabled = true;
		wordRangeSet = false;
		whitespaceRanges.clear();
		quoteChars.setLength(0);
	}

	/**
	 * @param enabled true to skip XML comments ("&lt;!-- ... --&gt;") between tokens.
	 */
	public void setCommentsEnabled(boolean enabled) {
		commentsEnabled = enabled;
	}

	public void setWordRange(char first, char last) {
		wordFirst = first;
		wordLast = last;
		wordRangeSet = true;
	}

	public void addQuoteChar(char quote) {
		quoteChars.append(quote);
	}

	public void addWhitespaceRange(int first, int last) {
		whitespaceRanges.add(new char[] {(char)first, (char)last});
	}

	/**
	 * Read the next token into tokenType and tokenValue.
	 * @return the type of the token.
	 * @throws IOException if the reader fails.
	 */
	public int nextToken() throws IOException {
		// The whole input is buffered once, so comments and quotes can be found with indexOf.
		if (null == text) {
			StringBuilder builder = new StringBuilder();
			char[] buffer = new char[256];
			for (int n = reader.read(buffer); n >= 0; n = reader.read(buffer)) {
				builder.append(buffer, 0, n);
			}
			text = builder.toString();
		}
		// skipComment leaves position on the comment's last character, and the increment steps
		// past it.
		while (position < text.length() && (isWhitespace(text.charAt(position)) || skipComment())) {
			position++;
		}
		if (position >= text.length()) {
			tokenType = -1;
			tokenValue = null;
			return tokenType;
		}
		char ch = text.charAt(position++);
		if (quoteChars.indexOf(String.valueOf(ch)) >= 0) {
			// An unterminated quote runs to the end of the text: "'abc" gives "abc".
			int end = text.indexOf(ch, position);
			if (end < 0) {
				end = text.length();
			}
			tokenType = ch;
			tokenValue = text.substring(position, end);
			// Never moves past the end, even when the closing quote is missing.
			position = Math.min(end + 1, text.length());
		}
		else if (isWordChar(ch)) {
			int start = position - 1;
			while (position < text.length() && isWordChar(text.charAt(position))) {
				position++;
			}
			tokenType = TT_WORD;
			tokenValue = text.substring(start, position);
		}
		else {
			// With no word range set, every character that is neither whitespace nor a quote is a
			// one-character token.
			tokenType = ch;
			tokenValue = String.valueOf(ch);
		}
		return tokenType;
	}

	private boolean isWhitespace(char ch) {
		for (char[] range : whitespaceRanges) {
			if (ch >= range[0] && ch <= range[1]) {
				return true;
			}
		}
		return false;
	}

	private boolean isWordChar(char ch) {
		// Whitespace and quote characters are excluded even inside the word range, so a word stops
		// before a quote.
		return wordRangeSet && ch >= wordFirst && ch <= wordLast && !isWhitespace(ch)
				&& quoteChars.indexOf(String.valueOf(ch)) < 0;
	}

	/**
	 * If comments are enabled and a comment starts at the current position, move to its last
	 * character.
	 * @return true if a comment was skipped.
	 */
	private boolean skipComment() {
		if (!commentsEnabled || !text.startsWith("<!--", position)) {
			return false;
		}
		int end = text.indexOf("-->", position + 4);
		// For "<!--x-->", end is 5 and position becomes 7, the '>'. An unterminated comment moves
		// to the last character, which ends the scan.
		position = (end < 0) ? text.length() - 1 : end + 2;
		return true;
	}
}
