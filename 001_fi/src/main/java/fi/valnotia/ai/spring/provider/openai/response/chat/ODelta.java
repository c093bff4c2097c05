/*
 * Streamed fragment of a chat message; fields absent from a chunk stay null, and tool_calls maps
 * onto toolCalls.
 */
package fi.valnotia.ai.spring.provider.openai.response.chat;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record ODelta(

    String role,
    String content,

    @JsonProperty("tool_calls")
    List<OToolCall> toolCalls

) {
}
