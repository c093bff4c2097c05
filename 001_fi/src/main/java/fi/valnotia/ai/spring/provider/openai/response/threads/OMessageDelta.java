/*
 * One streamed message chunk: its identifiers and the delta with new content parts.
 */
package fi.valnotia.ai.spring.provider.openai.response.threads;

public record OMessageDelta(String id, String object, ODelta delta) {
}
