/*
 * Unchecked exception whose message is formatted from a template and its arguments by FormatUtils.
 */
package fi.valnotia.ai.spring.chat.function;

import fi.valnotia.utils.format.FormatUtils;

public class FunctionResponseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The cause comes first because the varargs parameter must come last.
     */
    public FunctionResponseException(Throwable cause, String message, Object... args) {
        super(FormatUtils.format(message, args), cause);
    }

    public FunctionResponseException(String message, Object... args) {
        super(FormatUtils.format(message, args));
    }

}
