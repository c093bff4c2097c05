/*
 * Sends a tool result back to the model as a "function_call_output" item. Its call_id links it to
 * the RFunctionCall it answers.
 */
package fi.valnotia.ai.spring.provider.openai.request.input;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.chat.prompt.content.ToolResultContent;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record RFunctionResult(
        @JsonProperty("call_id") String callId,
        String output
) implements RRequestInput {

    public static List<RRequestInput> of(List<MessageContent> contents) {
        // Only ToolResultContent parts are kept, one item each in their original order. The
        // tool-use id becomes call_id and the content becomes output.
        return contents.stream()
                .filter(ToolResultContent.class::isInstance)
                .map(ToolResultContent.class::cast)
                .map(res -> new RFunctionResult(res.getToolUseId(), res.getContent()))
                .map(RRequestInput.class::cast)
                .toList();
    }
}
