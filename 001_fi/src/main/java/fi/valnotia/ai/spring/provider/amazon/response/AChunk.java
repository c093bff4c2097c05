/*
 * One streamed chunk; its boxed fields stay null when absent, and unknown JSON properties are
 * ignored.
 */
package fi.valnotia.ai.spring.provider.amazon.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record AChunk(
	Integer index,
	Integer inputTextTokenCount,
	Integer totalOutputTextTokenCount,
	String outputText,
	String completionReason
) {}
