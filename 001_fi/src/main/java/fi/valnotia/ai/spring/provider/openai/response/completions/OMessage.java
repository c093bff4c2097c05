/*
 * Record for a message with role, content and function call, ignoring unknown JSON fields.
 */
package fi.valnotia.ai.spring.provider.openai.response.completions;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record OMessage(String role, String content, OFunctionCall functionCall) {
}
