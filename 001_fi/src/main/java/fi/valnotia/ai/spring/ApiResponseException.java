/*
 * Unchecked exception whose message is built by FormatUtils.format from a template and its
 * arguments, with an optional wrapped cause.
 */
package fi.valnotia.ai.spring;

import fi.valnotia.utils.format.FormatUtils;

public class ApiResponseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ApiResponseException(Throwable cause, String message, Object... args) {
		super(FormatUtils.format(message, args), cause);
	}

	public ApiResponseException(String message, Object... args) {
		super(FormatUtils.format(message, args));
	}

}
