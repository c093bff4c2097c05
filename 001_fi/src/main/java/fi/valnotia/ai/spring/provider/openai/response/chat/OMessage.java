/*
 * Complete chat message with the same shape as ODelta; tool_calls maps onto toolCalls and unknown
 * fields are ignored.
 */
package fi.valnotia.ai.spring.provider.openai.response.chat;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record OMessage(

    String role,
    String content,

    @JsonProperty("tool_calls")
    List<OToolCall> toolCalls

) {
}
