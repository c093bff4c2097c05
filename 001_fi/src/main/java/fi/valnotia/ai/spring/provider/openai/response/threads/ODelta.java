/*
 * Content parts added by one streamed chunk of a message.
 */
package fi.valnotia.ai.spring.provider.openai.response.threads;

import java.util.List;

public record ODelta(List<OMessageContent> content) {
}
