/*
 * Completion response with the prompt token count and the generated results; extra JSON fields are
 * ignored.
 */
package fi.valnotia.ai.spring.provider.amazon.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record AResponse (
	int inputTextTokenCount,
	List<AResult> results	
){}
