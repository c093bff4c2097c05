/*
 * Serializes a chat prompt into the pretty-printed JSON body of a Perplexity chat request.
 * generate writes the model name and the stream flag, then the messages after merging consecutive
 * turns of the same role, then the optional tuning parameters. The search domain filter is the
 * only parameter reshaped, from a comma-separated string into a JSON array.
 */
package fi.valnotia.ai.spring.provider.perplexity;

import static fi.valnotia.ai.spring.provider.perplexity.PerplexityRequestParameters.FREQUENCY_PENALTY;
import static fi.valnotia.ai.spring.provider.perplexity.PerplexityRequestParameters.MAX_TOKENS;
import static fi.valnotia.ai.spring.provider.perplexity.PerplexityRequestParameters.PRESENCE_PENALTY;
import static fi.valnotia.ai.spring.provider.perplexity.PerplexityRequestParameters.RETURN_CITATIONS;
import static fi.valnotia.ai.spring.provider.perplexity.PerplexityRequestParameters.RETURN_IMAGES;
import static fi.valnotia.ai.spring.provider.perplexity.PerplexityRequestParameters.RETURN_RELATED_QUESTIONS;
import static fi.valnotia.ai.spring.provider.perplexity.PerplexityRequestParameters.SEARCH_DOMAIN_FILTER;
import static fi.valnotia.ai.spring.provider.perplexity.PerplexityRequestParameters.SEARCH_RECENCY_FILTER;
import static fi.valnotia.ai.spring.provider.perplexity.PerplexityRequestParameters.STREAM;
import static fi.valnotia.ai.spring.provider.perplexity.PerplexityRequestParameters.TEMPERATURE;
import static fi.valnotia.ai.spring.provider.perplexity.PerplexityRequestParameters.TOP_K;
import static fi.valnotia.ai.spring.provider.perplexity.PerplexityRequestParameters.TOP_P;

import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.prompt.Prompt;
import fi.valnotia.ai.spring.util.Json;
import fi.valnotia.utils.string.StringUtils;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;

public class PerplexityRequestGenerator {
    private PerplexityRequestGenerator() {
    }

    public static String generate(ChatPrompt prompt) {
        StringWriter writer = new StringWriter();
        // Closing the generator in try-with-resources flushes it into the StringWriter, so the
        // string is read only after the block ends.
        try (JsonGenerator json = Json.JSON_MAPPER.writerWithDefaultPrettyPrinter().createGenerator(writer)) {
            json.writeStartObject();
            json.writeStringProperty("model", prompt.model().name());
            // The stream flag is always written and defaults to false when the prompt does not set
            // it.
            json.writeBooleanProperty(STREAM, prompt.getBooleanProperty(STREAM).orElse(false));
            writeMessages(json, prompt.messages());
            writeMetaProperties(json, prompt);
            json.writeEndObject();
        }
        return writer.toString();
    }

    /**
     * Merge multiple consecutive messages of the same type into one.
     * First message can be system.
     *
     * @param messages Original list
     * @return Cleaned messages
     */
    private static List<Message> cleanMessages(final List<Message> messages) {
        List<Message> cleanedMessages = new ArrayList<>(messages.size());

        // First message can be system
        if (!messages.isEmpty() && messages.getFirst().isSystem()) {
            // A leading system message is kept as the first entry. The loop below does not add it
            // again, because only user and assistant messages pass the loop's filter.
            cleanedMessages.add(messages.getFirst());
        }

        boolean lastMessageWasUser = false;
        for (Message message : messages) {
            // System messages and any other role are dropped here, including a system message that
            // is not first.
            if (!message.isUser() && !message.isAssistant()) {
                continue;
            }
            // A message starts a new entry when nothing is kept yet, when the last kept entry is
            // the system message, or when its role differs from the previous one. For example,
            // user, user, assistant becomes one user entry with the two texts joined by a newline,
            // followed by the assistant entry.
            if (cleanedMessages.isEmpty() || cleanedMessages.getLast().isSystem()
                    || lastMessageWasUser != message.isUser()) {
                // Role changed
                cleanedMessages.add(message);
            } else {
                // Append content to previous message
                Message previousMessage = cleanedMessages.removeLast();
                // The merged entry is rebuilt from the joined text only, as a new user or
                // assistant message of the earlier role.
                String newContent = previousMessage.getContent() + "\n" + message.getContent();

                if (previousMessage.isUser()) {
                    cleanedMessages.add(Message.user(newContent));
                } else if (previousMessage.isAssistant()) {
                    cleanedMessages.add(Message.assistant(newContent));
                } else if (previousMessage.isSystem()) {
                    cleanedMessages.add(previousMessage);
                } else {
                    // Unimplemented, TODO: add
                    cleanedMessages.add(message);
                }
            }
            // Updated for every kept message, so the next comparison is against the role just
            // processed.
            lastMessageWasUser = message.isUser();
        }
        return cleanedMessages;
    }

    private static void writeMessages(JsonGenerator json, List<Message> messages) throws JacksonException {
        // With no messages, the messages key is left out entirely.
        if (messages.isEmpty()) {
            return;
        }
        json.writeArrayPropertyStart("messages");
        for (Message message : cleanMessages(messages)) {
            json.writeStartObject();
            json.writeStringProperty("role", message.getRole().getCode());
            json.writeStringProperty("content", message.getContent());
            json.writeEndObject();
        }
        json.writeEndArray();
    }

    private static void writeMetaProperties(JsonGenerator json, Prompt prompt) throws JacksonException {
        Json.writeIntegerProperty(json, prompt, MAX_TOKENS);
        Json.writeDoubleProperty(json, prompt, TEMPERATURE);
        Json.writeDoubleProperty(json, prompt, TOP_P);
        Json.writeBooleanProperty(json, prompt, RETURN_CITATIONS);

        // For example, " a.com, b.org " becomes ["a.com", "b.org"]; a blank or absent value writes
        // no key.
        String value = prompt.getStringProperty(SEARCH_DOMAIN_FILTER).map(String::trim).orElse(null);

        if (StringUtils.hasText(value)) {
            json.writeArrayPropertyStart(SEARCH_DOMAIN_FILTER);
            for (String domain : value.split(",")) {
                json.writeString(domain.trim());
            }
            json.writeEndArray();
        }
        Json.writeBooleanProperty(json, prompt, RETURN_IMAGES);
        Json.writeBooleanProperty(json, prompt, RETURN_RELATED_QUESTIONS);
        Json.writeStringProperty(json, prompt, SEARCH_RECENCY_FILTER);
        Json.writeDoubleProperty(json, prompt, TOP_K);
        Json.writeDoubleProperty(json, prompt, PRESENCE_PENALTY);
        Json.writeDoubleProperty(json, prompt, FREQUENCY_PENALTY);
    }
}
