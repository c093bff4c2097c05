/*
 * Maps one page of a storage object listing. nextPageToken points to the following page.
 */
package fi.valnotia.ai.spring.provider.vertexai.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record GcsListResponse(
    @JsonProperty("kind") String kind,
    @JsonProperty("items") List<GcsObject> items,
    @JsonProperty("nextPageToken") String nextPageToken) {

  /**
   * A null, empty or whitespace-only token means this is the last page.
   */
  public boolean hasMore() {
    return this.nextPageToken != null && !this.nextPageToken.isBlank();
  }

}
