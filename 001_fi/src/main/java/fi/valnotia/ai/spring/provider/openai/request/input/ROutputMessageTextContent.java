/*
 * Holds assistant text replayed as history, serialized with type "output_text".
 */
package fi.valnotia.ai.spring.provider.openai.request.input;

public record ROutputMessageTextContent(
        String text
) implements RInputMessageContent { }
