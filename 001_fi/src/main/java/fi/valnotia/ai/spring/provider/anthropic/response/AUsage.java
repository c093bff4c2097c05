package fi.valnotia.ai.spring.provider.anthropic.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Token counts; either may be absent in a streamed event.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record AUsage(@JsonProperty("input_tokens") Integer inputTokens,
                     @JsonProperty("output_tokens") Integer outputTokens) {
}
