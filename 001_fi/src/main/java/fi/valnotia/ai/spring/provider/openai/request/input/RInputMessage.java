/*
 * Represents one conversation message in the input list, tagged "message". It takes the role code
 * and converted content parts from a chat Message.
 */
package fi.valnotia.ai.spring.provider.openai.request.input;

import com.fasterxml.jackson.annotation.JsonInclude;

import fi.valnotia.ai.spring.chat.prompt.Message;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record RInputMessage(
        String role,
        List<RInputMessageContent> content
) implements RRequestInput {

    public static RInputMessage of(Message message) {
        // The role is passed along so that assistant text becomes output_text.
        return new RInputMessage(
                message.getRole().getCode(),
                RInputMessageContent.of(message.getRole(), message.getContents())
        );
    }
}
