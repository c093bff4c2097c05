/*
 * Writes messages with MessageSerializer and reads them with MessageDeserializer, registered on a
 * copy of the shared JSON mapper. It checks that each content kind survives the round trip: text,
 * image, file, tool calls, and tool results that carry either plain text or nested content.
 * FunctionCall is an interface, so the test supplies a minimal implementation to put into the
 * tool-calls content. The call read back is then compared through its getters only, not by class.
 */
package fi.valnotia.ai.spring.serialization;

import static org.assertj.core.api.Assertions.assertThat;

import fi.valnotia.ai.spring.chat.FunctionCall;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.chat.prompt.content.FileContent;
import fi.valnotia.ai.spring.chat.prompt.content.ImageContent;
import fi.valnotia.ai.spring.chat.prompt.content.TextContent;
import fi.valnotia.ai.spring.chat.prompt.content.ToolCallsContent;
import fi.valnotia.ai.spring.chat.prompt.content.ToolResultContent;
import fi.valnotia.ai.spring.file.AiFile;
import fi.valnotia.ai.spring.util.Json;

import java.util.List;

import org.junit.jupiter.api.Test;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.module.SimpleModule;

class MessageSerializationTest {

    /**
     * rebuild starts a builder from the shared mapper's settings and yields a separate mapper, so
     * Json.JSON_MAPPER itself does not gain these serializers.
     */
    private static final JsonMapper MAPPER = Json.JSON_MAPPER.rebuild()
            .addModule(new SimpleModule().addSerializer(Message.class, new MessageSerializer())
                    .addDeserializer(Message.class, new MessageDeserializer()))
            .build();

    /**
     * Holds the three values a FunctionCall exposes; the serializer sees it only through the
     * interface getters.
     */
    public static class Call implements FunctionCall {
        private final String name;
        private final String arguments;
        private final String id;

        Call(String name, String arguments, String id) {
            this.name = name;
            this.arguments = arguments;
            this.id = id;
        }

        @Override
        public String getFunctionName() {
            return name;
        }

        @Override
        public String getArgumentData() {
            return arguments;
        }

        @Override
        public String getToolCallId() {
            return id;
        }
    }

    @Test
    void everyStoredContentTypeIsWrittenAndReadBack() {
        // Small distinct byte arrays, MIME types and names make each file identifiable after the
        // round trip.
        AiFile image = new AiFile(new byte[] { 1, 2, 3 }, "image/png", "a.png");
        AiFile pdf = new AiFile(new byte[] { 4, 5 }, "application/pdf", "b.pdf");
        Message assistant = Message.assistant(List.of(
                MessageContent.text("Here"),
                MessageContent.image(image),
                MessageContent.file(pdf),
                MessageContent.toolCalls(List.of(new Call("weather", "{\"city\":\"Oulu\"}", "call-1")))));
        // call-1 is answered with text and call-2 with an image, covering both forms a tool result
        // can take.
        Message user = Message.user(List.of(MessageContent.toolResult("call-1", "sunny"),
                MessageContent.toolResult("call-2", MessageContent.image(image))));

        // The anonymous TypeReference keeps the List<Message> element type, so every element is
        // read through MessageDeserializer and not as a generic map.
        List<Message> read = MAPPER.readValue(MAPPER.writeValueAsString(List.of(assistant, user)),
                new TypeReference<List<Message>>() {
                });

        Message a = read.get(0);
        assertThat(a.getRole()).isEqualTo(Message.Role.ASSISTANT);
        // The content kinds must come back in the original order, with none merged or dropped.
        assertThat(a.getContents()).hasExactlyElementsOfTypes(TextContent.class, ImageContent.class, FileContent.class,
                ToolCallsContent.class);
        // getContent yields "Here", the text part, even though the message holds three other
        // parts.
        assertThat(a.getContent()).isEqualTo("Here");
        // usingRecursiveComparison compares the AiFile field by field, so the bytes, MIME type and
        // name must all match without requiring the same instance.
        assertThat(a.getContents(ImageContent.class).get(0).getData()).usingRecursiveComparison().isEqualTo(image);
        assertThat(a.getContents(FileContent.class).get(0).getData()).usingRecursiveComparison().isEqualTo(pdf);
        FunctionCall call = a.getContents(ToolCallsContent.class).get(0).getFunctionCalls().get(0);
        assertThat(List.of(call.getFunctionName(), call.getArgumentData(), call.getToolCallId()))
                .containsExactly("weather", "{\"city\":\"Oulu\"}", "call-1");

        Message u = read.get(1);
        assertThat(u.getRole()).isEqualTo(Message.Role.USER);
        List<ToolResultContent> results = u.getContents(ToolResultContent.class);
        // Both tool-use ids survive, in their original order.
        assertThat(results).extracting(ToolResultContent::getToolUseId).containsExactly("call-1", "call-2");
        assertThat(results.get(0).getContent()).isEqualTo("sunny");
        // The nested content of the second result is restored as ImageContent carrying the same
        // file.
        assertThat(((ImageContent) results.get(1).getContents().get(0)).getData()).usingRecursiveComparison().isEqualTo(image);
    }
}
