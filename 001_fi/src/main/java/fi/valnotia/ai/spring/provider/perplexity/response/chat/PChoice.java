/*
 * One choice in an event; in streaming, delta holds the new text, and finishReason is non-null
 * once the choice ends.
 */
package fi.valnotia.ai.spring.provider.perplexity.response.chat;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public record PChoice(
        Integer index,
        @JsonProperty("finish_reason")
        String finishReason,
        PMessage message,
        PDelta delta) {
}
