/*
 * Unchecked exception for failures turning a function call's arguments into a result; both
 * constructors build the message with FormatUtils from a template and arguments, one also keeping
 * a cause.
 */
package fi.valnotia.ai.spring.completion.function;

import fi.valnotia.utils.format.FormatUtils;

/**
 * Function response parsing exception.
 */
public class FunctionResponseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FunctionResponseException(Throwable e, String msg, Object... args) {
        super(FormatUtils.format(msg, args), e);
    }

    public FunctionResponseException(String msg, Object... args) {
        super(FormatUtils.format(msg, args));
    }

}
