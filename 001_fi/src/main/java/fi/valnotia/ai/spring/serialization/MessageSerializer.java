/*
 * Writes a Message as a JSON object with a "version" number, the role code and a "content" array.
 * The array holds one object per content, tagged with a "type" code from Type. MessageDeserializer
 * reads these codes back and also accepts older shapes that have no "type". Text is written
 * inline. Image and file data, function calls and nested tool-result contents are handed to the
 * generator's POJO writing.
 */
package fi.valnotia.ai.spring.serialization;

import fi.valnotia.ai.spring.chat.FunctionCall;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.chat.prompt.content.FileContent;
import fi.valnotia.ai.spring.chat.prompt.content.ImageContent;
import fi.valnotia.ai.spring.chat.prompt.content.TextContent;
import fi.valnotia.ai.spring.chat.prompt.content.ToolCallsContent;
import fi.valnotia.ai.spring.chat.prompt.content.ToolResultContent;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ser.std.StdSerializer;

public class MessageSerializer extends StdSerializer<Message> {
    /**
     * Written into every message. The MessageDeserializer in this package does not read it.
     */
    public static final int CURRENT_VERSION = 2;

    public MessageSerializer() {
        super(Message.class);
    }

    @Override
    public void serialize(Message message, JsonGenerator json, SerializationContext serializerContext) throws JacksonException {
        json.writeStartObject();
        json.writeNumberProperty("version", CURRENT_VERSION);
        json.writePOJOProperty("role", message.getRole().getCode());
        writeContents(message, json);
        json.writeEndObject();
    }

    /**
     * Always writes an array, even for a single content, so the output always takes the
     * deserializer's array branch.
     */
    private void writeContents(Message message, JsonGenerator json) throws JacksonException {
        json.writeArrayPropertyStart("content");
        for(MessageContent content : message.getContents()) {
            serializeMessageContent(content, json);
        }
        json.writeEndArray();
    }

    /**
     * Only the five content classes listed get a "type" tag and fields. Any other MessageContent
     * is written as an empty object.
     */
    private void serializeMessageContent(MessageContent content, JsonGenerator json) throws JacksonException {
        json.writeStartObject();

        if (content instanceof TextContent textContent) {
            json.writeStringProperty("type", Type.TEXT.code);
            json.writeStringProperty("text", textContent.getText());
        } else if (content instanceof ImageContent imageContent) {
            json.writeStringProperty("type", Type.IMAGE.code);
            json.writePOJOProperty("data", imageContent.getData());
        } else if (content instanceof FileContent fileContent) {
            json.writeStringProperty("type", Type.FILE.code);
            json.writePOJOProperty("data", fileContent.getData());
        } else if(content instanceof ToolCallsContent toolCallsContent) {
            json.writeStringProperty("type", Type.TOOL_CALLS.code);

            json.writeArrayPropertyStart("functionCalls");
            for(FunctionCall functionCall : toolCallsContent.getFunctionCalls()) {
                // Each call goes through the serializer configured for its runtime class. The
                // deserializer expects the properties functionName, argumentData and toolCallId.
                json.writePOJO(functionCall);
            }
            json.writeEndArray();
        } else if(content instanceof ToolResultContent toolResultContent) {
            json.writeStringProperty("type", Type.TOOL_RESULT.code);

            json.writePOJOProperty("toolUseId", toolResultContent.getToolUseId());

            json.writeArrayPropertyStart("content");
            for(MessageContent messageContent : toolResultContent.getContents()) {
                // Nested contents go through the serializer registered for their runtime class
                // rather than through serializeMessageContent directly.
                json.writePOJO(messageContent);
            }
            json.writeEndArray();
        }

        json.writeEndObject();
    }

    /**
     * Package-private so that MessageDeserializer can share the same codes. A code's string must
     * stay stable, or stored JSON will no longer resolve.
     */
    enum Type {
        TEXT("text"),
        IMAGE("image"),
        FILE("file"),
        TOOL_CALLS("toolCalls"),
        TOOL_RESULT("toolResult");

        private final String code;

        Type(String code) {
            this.code = code;
        }

        /**
         * Linear search over the five constants. An unknown code, or null, throws
         * IllegalArgumentException with the code as its message.
         */
        static Type of(String code) {
            for(Type type : Type.values()) {
                if(type.code.equals(code)) {
                    return type;
                }
            }

            throw new IllegalArgumentException(code);
        }
    }
}
