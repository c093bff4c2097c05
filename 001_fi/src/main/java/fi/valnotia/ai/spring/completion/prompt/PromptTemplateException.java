/*
 * Unchecked error for prompt templates whose message is the section name, a colon and the message
 * formatted by FormatUtils with the given arguments.
 */
package fi.valnotia.ai.spring.completion.prompt;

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
