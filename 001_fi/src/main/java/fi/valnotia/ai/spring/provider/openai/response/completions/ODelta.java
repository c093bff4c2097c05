/*
 * Jackson-bound record for a delta carrying role, content text and a function call.
 */
package fi.valnotia.ai.spring.provider.openai.response.completions;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record ODelta(String role, String content, @JsonAlias("function_call") OFunctionCall functionCall) {
}
