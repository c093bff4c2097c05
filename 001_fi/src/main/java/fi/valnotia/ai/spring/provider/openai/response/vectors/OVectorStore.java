/*
 * Vector store record bound from JSON, with snake_case keys mapped to camelCase components and
 * file counts nested as OFileCounts.
 */
package fi.valnotia.ai.spring.provider.openai.response.vectors;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown JSON fields are skipped, and metadata stays an untyped Object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record OVectorStore(String id, String object, @JsonProperty("created_at") Long createdAt, @JsonProperty("usage_bytes") Long usageBytes,
                           @JsonProperty("last_active_at") Long lastActiveAt, String name, String status, @JsonProperty("file_counts") OFileCounts fileCounts,
                           Object metadata, @JsonProperty("last_used_at") Long lastUsedAt

) {
}
