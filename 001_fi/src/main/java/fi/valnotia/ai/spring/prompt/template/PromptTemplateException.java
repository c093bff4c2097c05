/*
 * Runtime error for prompt template problems whose message is the section name, a colon, then the
 * message formatted with args by FormatUtils, optionally with a cause.
 */
package fi.valnotia.ai.spring.prompt.template;

import fi.valnotia.utils.format.FormatUtils;

public class PromptTemplateException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PromptTemplateException(Throwable cause, String section, String message, Object... args) {
		super("%s: %s".formatted(section, FormatUtils.format(message, args)), cause);
	}

	public PromptTemplateException(String section, String message, Object... args) {
		super("%s: %s".formatted(section, FormatUtils.format(message, args)));
	}

}
