/*
 * Builds the JSON body of an embedding request; the factory sends the texts with input_type fixed
 * to search_document and a single float entry in embedding_types.
 */
package fi.valnotia.ai.spring.provider.cohere.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record CEmbeddingRequest(List<String> texts, @JsonProperty("input_type") String inputType, @JsonProperty("embedding_types") List<String> embeddingTypes) {
	public static CEmbeddingRequest of(List<String> texts) {
		return new CEmbeddingRequest(texts, "search_document", List.of("float"));
	}
}
