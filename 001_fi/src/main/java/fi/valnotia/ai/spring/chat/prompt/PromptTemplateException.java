/*
 * Unchecked exception whose message is the section, a colon and a space, then the message
 * formatted with its arguments by FormatUtils; one constructor also keeps a cause.
 */
package fi.valnotia.ai.spring.chat.prompt;

import fi.valnotia.utils.format.FormatUtils;

public class PromptTemplateException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PromptTemplateException(
			Throwable cause,
			String section,
			String message,
			Object... args) {

		super(
				"%s: %s".formatted(
						section,
						FormatUtils.format(message, args)),
				cause);
	}

	public PromptTemplateException(
			String section,
			String message,
			Object ...args) {

		super(
				"%s: %s".formatted(
						section,
						FormatUtils.format(message, args)));
	}
}
