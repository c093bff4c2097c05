/*
 * Maps usage_info; pagesProcessed feeds the token log, and the document size is kept in bytes.
 */
package fi.valnotia.ai.spring.provider.mistral.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public record MUsageInfo(@JsonProperty("pages_processed") int pagesProcessed, @JsonProperty("doc_size_bytes") long docSizeBytes) {}
