/*
 * Maps an embedding reply and ignores unknown JSON fields at both levels; the vectors sit under
 * embeddings.float.
 */
package fi.valnotia.ai.spring.provider.cohere.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record CEmbeddingResponse(Embeddings embeddings, String id) {

	/**
	 * A reply without an embeddings object makes this throw NullPointerException.
	 */
	public List<double[]> floatEmbeddings() {
		return embeddings.floatEmbeddings();
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public record Embeddings(@JsonProperty("float") List<double[]> floatEmbeddings) {}
}
