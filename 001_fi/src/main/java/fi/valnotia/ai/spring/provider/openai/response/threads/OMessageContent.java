/*
 * One content part of a message or chunk: its type and its annotated text.
 */
package fi.valnotia.ai.spring.provider.openai.response.threads;

public record OMessageContent(String type, OText text) {
}
