/*
 * Turns a chat prompt into a pretty-printed JSON request body with two members. inputText is a
 * single plain-text transcript: all system text first, then each user or assistant text part with
 * a User: or Bot: prefix, separated by blank lines, ending in Bot:. textGenerationConfig is built
 * from the prompt's properties. For a system message "Be brief" and a user message "Hi", inputText
 * is "Be brief\n\nUser: Hi\n\nBot:".
 */
package fi.valnotia.ai.spring.provider.amazon;

import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.chat.prompt.content.TextContent;
import fi.valnotia.ai.spring.prompt.Prompt;
import fi.valnotia.ai.spring.util.Json;
import fi.valnotia.utils.string.StringUtils;

import java.io.StringWriter;
import java.util.List;
import java.util.stream.Collectors;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;

public class AmazonRequestGenerator {

    private AmazonRequestGenerator() {
        // No-op
    }

    public static String generate(final ChatPrompt prompt) {
        final StringWriter writer = new StringWriter();
        // The try block closes the generator before the writer is read, which flushes its buffered
        // output into the StringWriter.
        try (JsonGenerator json = Json.JSON_MAPPER.writerWithDefaultPrettyPrinter().createGenerator(writer)) {
            json.writeStartObject();
            writeMessages(json, prompt.messages());
            writeParameters(json, prompt);
            json.writeEndObject();
        }
        return writer.toString();
    }

    private static void writeMessages(final JsonGenerator json, final List<Message> messages) throws JacksonException {
        final StringBuilder sb = new StringBuilder();
        writeMessages(sb, messages);
        // Appended even when there are no messages, so an empty prompt yields inputText "Bot:".
        sb.append("Bot:");
        json.writeStringProperty("inputText", sb.toString());
    }

    private static void writeMessages(final StringBuilder sb, final List<Message> messages) {
        if (messages.isEmpty()) {
            return;
        }
        // System messages are gathered up front whatever their position, and the loop then skips
        // them so they are not written twice.
        writeSystemMessage(sb, messages);
        for (final Message message : messages) {
            if (message.isSystem()) {
                continue;
            }
            writeMessage(sb, message);
        }
    }

    private static void writeSystemMessage(final StringBuilder sb, final List<Message> messages) {
        final String system = messages.stream()
            .filter(Message::isSystem)
            .map(Message::getContent)
            .collect(Collectors.joining("\n\n"));
        // With no system messages the joined text is empty and nothing is added.
        if (!system.isEmpty()) {
            sb.append(system).append("\n\n");
        }
    }

    private static void writeMessage(final StringBuilder sb, final Message message) {
        final List<MessageContent> contents = message.getContents();
        // Each text part gets its own role prefix, so a user message with parts "a" and "b"
        // becomes "User: a\n\nUser: b\n\n". Other content types are dropped.
        for (final MessageContent content : contents) {
            // Support only text for now
            if (content instanceof final TextContent tx) {
                writeRole(sb, message);
                sb.append(tx.getText()).append("\n\n");
            }
        }
    }

    private static void writeRole(final StringBuilder sb, final Message message) {
        // Roles that are neither user nor assistant get no prefix, though writeMessage still
        // writes their text.
        if (message.isUser()) {
            sb.append("User: ");
        } else if (message.isAssistant()) {
            sb.append("Bot: ");
        }
    }

    private static void writeParameters(final JsonGenerator json, final Prompt prompt) throws JacksonException {
        json.writeObjectPropertyStart("textGenerationConfig");
        Json.writeDoubleProperty(json, prompt, "temperature");
        // Prompt property names are mapped to the request's names: top_p becomes topP and
        // max_tokens becomes maxTokenCount. Absent values are left out, so the config object may
        // be empty.
        final Double topP = prompt.getDoubleProperty("top_p").orElse(null);
        if (topP != null) {
            json.writeNumberProperty("topP", topP.doubleValue());
        }
        final Integer maxTokenCount = prompt.getIntProperty("max_tokens").orElse(null);
        if (maxTokenCount != null) {
            json.writeNumberProperty("maxTokenCount", maxTokenCount.intValue());
        }
        writeStringArrayProperty(json, prompt, "stopSequences");
        json.writeEndObject();
    }

    public static void writeStringArrayProperty(final JsonGenerator json, final Prompt prompt, final String name)
        throws JacksonException {
        // Reads a comma-separated property, so " a , b " becomes ["a","b"]; a missing or blank
        // value writes no property at all.
        final String value = prompt.getStringProperty(name)
            .map(String::trim)
            .orElse(null);
        if (StringUtils.hasText(value)) {
            json.writeArrayPropertyStart(name);
            for (final String oneVal : value.split(",")) {
                json.writeString(oneVal.trim());
            }
            json.writeEndArray();
        }
    }

}
