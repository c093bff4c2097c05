/*
 * Embedding vector plus the input's token count; unknown JSON fields are ignored.
 */
package fi.valnotia.ai.spring.provider.amazon.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record ATitanEmbeddingResponse(
	double[] embedding,
	int inputTextTokenCount
) {}
