/*
 * Defines the items of the Responses API input list, tagged by "type" as message, function_call or
 * function_call_output. It also turns the chat history into these items, one message at a time.
 */
package fi.valnotia.ai.spring.provider.openai.request.input;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.OptBoolean;

import fi.valnotia.ai.spring.chat.prompt.Message;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", requireTypeIdForSubtypes = OptBoolean.TRUE)
@JsonSubTypes(value = {
        @JsonSubTypes.Type(value = RInputMessage.class, name = "message"),
        @JsonSubTypes.Type(value = RFunctionCall.class, name = "function_call"),
        @JsonSubTypes.Type(value = RFunctionResult.class, name = "function_call_output")
})
public interface RRequestInput {

    // Walks the messages in order and converts only the user and assistant roles; system text is
    // sent as instructions instead.
    static List<RRequestInput> of(List<Message> messages) {
        List<RRequestInput> inputs = new ArrayList<>(messages.size());
        for (Message message : messages) {
            if (message.getRole() == Message.Role.USER) {
                RInputMessage userMessage = RInputMessage.of(message);
                // A message made only of tool results or calls converts to empty content, so no
                // empty message item is added.
                if (!userMessage.content().isEmpty()) {
                    inputs.add(userMessage);
                }
                // Tool results follow the user's text. For example, text plus one result gives a
                // message item and then a function_call_output item.
                inputs.addAll(RFunctionResult.of(message.getContents()));
            } else if (message.getRole() == Message.Role.ASSISTANT) {
                RInputMessage outputMessage = RInputMessage.of(message);
                if (!outputMessage.content().isEmpty()) {
                    inputs.add(outputMessage);
                }
                // The assistant's text item comes before its function_call items, one per call.
                inputs.addAll(RFunctionCall.of(message.getContents()));
            }
        }
        return inputs;
    }
}
