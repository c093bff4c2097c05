/*
 * One chat choice: streamed chunks fill delta, full responses fill message, and finish_reason maps
 * onto finishReason.
 */
package fi.valnotia.ai.spring.provider.openai.response.chat;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public record OChoice(

    ODelta delta,
    Integer index,
    OMessage message,

    @JsonProperty("finish_reason")
    String finishReason

) {
}
