/*
 * Token counts from a Perplexity response, read from snake_case JSON keys; unknown keys are
 * ignored.
 */
package fi.valnotia.ai.spring.provider.perplexity.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public record PUsage(
        @JsonProperty("prompt_tokens")
        Integer promptTokens,
        @JsonProperty("completion_tokens")
        Integer completionTokens,
        @JsonProperty("total_tokens")
        Integer totalTokens) {
}
