/*
 * Defines the content parts of an input message, each serialized with a "type" property naming its
 * subtype: input_text, output_text, input_image or input_file. It also converts chat message
 * content into these parts.
 */
package fi.valnotia.ai.spring.provider.openai.request.input;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.OptBoolean;

import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.chat.prompt.content.AudioContent;
import fi.valnotia.ai.spring.chat.prompt.content.FileContent;
import fi.valnotia.ai.spring.chat.prompt.content.ImageContent;
import fi.valnotia.ai.spring.chat.prompt.content.TextContent;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", requireTypeIdForSubtypes = OptBoolean.TRUE)
@JsonSubTypes(value = {
        @JsonSubTypes.Type(value = RInputMessageTextContent.class, name = "input_text"),
        @JsonSubTypes.Type(value = ROutputMessageTextContent.class, name = "output_text"),
        @JsonSubTypes.Type(value = RInputMessageImageContent.class, name = "input_image"),
        @JsonSubTypes.Type(value = RInputMessageFileContent.class, name = "input_file")
})
public interface RInputMessageContent {

    // Converts the parts one by one, keeping their order, and checks the content type of each.
    static List<RInputMessageContent> of(Message.Role role, List<MessageContent> contents) {
        List<RInputMessageContent> inputContents = new ArrayList<>(contents.size());
        for (MessageContent content : contents) {
            if (content instanceof TextContent txt) {
                // Text from assistant messages is tagged output_text because it is replayed model
                // output; text from any other role is tagged input_text.
                inputContents.add(role == Message.Role.ASSISTANT
                        ? new ROutputMessageTextContent(txt.getText())
                        : new RInputMessageTextContent(txt.getText())
                );
            } else if (content instanceof ImageContent img) {
                inputContents.add(RInputMessageImageContent.of(img));
            } else if (content instanceof AudioContent audio) {
                // Audio has no dedicated part type here, so it is sent as an inline file.
                inputContents.add(RInputMessageFileContent.of(audio));
            } else if (content instanceof FileContent file) {
                inputContents.add(RInputMessageFileContent.of(file));
            }
        }
        // Any other content, such as tool calls or tool results, is skipped here; those become
        // separate input items elsewhere. An empty list makes RRequestInput drop the message.
        return inputContents;
    }
}
