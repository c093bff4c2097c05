/*
 * Replays one function call that the assistant made earlier, so the model sees its own tool calls
 * in the history. It is serialized with type "function_call" through the subtype list on
 * RRequestInput.
 */
package fi.valnotia.ai.spring.provider.openai.request.input;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.chat.prompt.content.ToolCallsContent;

import java.util.Collection;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record RFunctionCall(
        String arguments,
        @JsonProperty("call_id") String callId,
        String name
) implements RRequestInput {

    public static List<RRequestInput> of(List<MessageContent> contents) {
        // A single ToolCallsContent can hold several calls, and flattening yields one item per
        // call in order. Other content types are ignored, so a message without tool calls gives an
        // empty list. The raw argument data string is passed as arguments.
        return contents.stream()
                .filter(ToolCallsContent.class::isInstance)
                .map(ToolCallsContent.class::cast)
                .map(ToolCallsContent::getFunctionCalls)
                .flatMap(Collection::stream)
                .map(call -> new RFunctionCall(call.getArgumentData(), call.getToolCallId(), call.getFunctionName()))
                .map(RRequestInput.class::cast)
                .toList();
    }
}
