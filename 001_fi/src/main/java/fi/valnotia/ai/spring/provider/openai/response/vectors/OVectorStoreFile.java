/*
 * One file entry within a vector store, bound from snake_case JSON, with lastError read as a plain
 * string.
 */
package fi.valnotia.ai.spring.provider.openai.response.vectors;

import com.fasterxml.jackson.annotation.JsonProperty;

public record OVectorStoreFile(String id, String object, @JsonProperty("created_at") Long createdAt, @JsonProperty("usage_bytes") Long usageBytes,
                               @JsonProperty("vector_store_id") String vectorStoreId, String status,
                               @JsonProperty("last_error") String lastError

) {
}
