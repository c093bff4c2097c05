package fi.valnotia.utils.parse;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.StringReader;

/**
 * Reads a string one character at a time and can look ahead up to lookahead characters without
 * consuming them. Looking further ahead throws IOException.
 */
public class CharStream {

	private final PushbackReader reader;

	public CharStream(String text, int lookahead) {
		reader = new PushbackReader(new StringReader(text), lookahead);
	}

	public boolean hasNext() throws IOException {
		int c = reader.read();
		if (c < 0) {
			return false;
		}
		reader.unread(c);
		return true;
	}

	/**
	 * Consumes and returns the next character.
	 *
	 * @throws IOException also at the end of the text
	 */
	public char next() throws IOException {
		int c = reader.read();
		if (c < 0) {
			throw new IOException("End of stream");
		}
		return (char) c;
	}

	/**
	 * Whether the next character is c; consumes nothing.
	 */
	public boolean has(char c) throws IOException {
		int read = reader.read();
		if (read < 0) {
			return false;
		}
		reader.unread(read);
		return read == c;
	}

	/**
	 * Consumes the text if the stream continues with it; otherwise consumes nothing.
	 */
	public boolean accept(String text) throws IOException {
		char[] read = new char[text.length()];
		for (int i = 0; i < text.length(); i++) {
			int c = reader.read();
			if (c >= 0) {
				read[i] = (char) c;
			}
			if (c != text.charAt(i)) {
				// Puts back what was read, so nothing is consumed
				reader.unread(read, 0, c < 0 ? i : i + 1);
				return false;
			}
		}
		return true;
	}
}
