/*
 * Holds the text part of a user or system message, serialized with type "input_text".
 */
package fi.valnotia.ai.spring.provider.openai.request.input;

public record RInputMessageTextContent(
        String text
) implements RInputMessageContent { }
