/*
 * One generated result with its token count, text and completion reason.
 */
package fi.valnotia.ai.spring.provider.amazon.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record AResult(
	int tokenCount,
	String outputText,
	String completionReason
) {}
