/*
 * Carries the single input text sent in an embedding request.
 */
package fi.valnotia.ai.spring.provider.amazon.request;

public record ATitanEmbeddingRequest(
	String inputText
) {}
