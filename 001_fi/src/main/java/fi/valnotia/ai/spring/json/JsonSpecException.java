/*
 * Unchecked error raised by JsonSpec; the message is built by FormatUtils.format from a template
 * and arguments, optionally with a cause.
 */
package fi.valnotia.ai.spring.json;

import fi.valnotia.utils.format.FormatUtils;

public class JsonSpecException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public JsonSpecException(Throwable cause, String message, Object... args) {
		super(FormatUtils.format(message, args), cause);
	}
	
	public JsonSpecException(String message, Object... args) {
		super(FormatUtils.format(message, args));
	}
}
