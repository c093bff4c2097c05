/*
 * Record pairing a function name with its arguments string, ignoring unknown JSON fields.
 */
package fi.valnotia.ai.spring.provider.openai.response.completions;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record OFunctionCall(String name, String arguments) {
}
