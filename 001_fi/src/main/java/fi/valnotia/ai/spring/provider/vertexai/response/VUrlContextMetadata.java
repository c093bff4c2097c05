/*
 * Maps URL context results. Each retrieved URL comes with its retrieval status, kept as plain
 * text.
 */
package fi.valnotia.ai.spring.provider.vertexai.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record VUrlContextMetadata(
    List<VUrlMetadata> urlMetadata

) {

  @JsonIgnoreProperties(ignoreUnknown = true)
  public record VUrlMetadata(
      String retrievedUrl,
      String urlRetrievalStatus
  ) {}

}
