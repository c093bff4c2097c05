package fi.valnotia.ai.spring.provider.vertexai.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import fi.valnotia.ai.spring.log.entity.Direction;
import fi.valnotia.ai.spring.log.entity.Modality;
import fi.valnotia.ai.spring.log.entity.TokenLog;
import fi.valnotia.ai.spring.log.entity.TokenType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * "usageMetadata": {
 * "promptTokenCount": 6,
 * "candidatesTokenCount": 22,
 * "totalTokenCount": 28,
 * "trafficType": "ON_DEMAND",
 * "promptTokensDetails": [
 * {
 * "modality": "TEXT",
 * "tokenCount": 6
 * }
 * ],
 * "candidatesTokensDetails": [
 * {
 * "modality": "TEXT",
 * "tokenCount": 22
 * }
 * ]
 * }
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record VUsageMetadata(
    // Number of tokens in the request.
    Integer promptTokenCount,

    // Total number of tokens across all the generated response candidates.
    Integer candidatesTokenCount,

    // Total token count for prompt and response candidates.
    Integer totalTokenCount,

    // Number of tokens present in thoughts output.
    Integer thoughtsTokenCount,

    // Number of tokens in the cached part of the prompt.
    Integer cachedContentTokenCount,

    // List of modalities that were processed in the request input.
    List<ModalityTokenCount> promptTokensDetails,

    // List of modalities that were processed in cache input.
    List<ModalityTokenCount> cacheTokensDetails
) {

  @JsonIgnoreProperties(ignoreUnknown = true)
  public record ModalityTokenCount(
      ModalityTokenCount.Modality modality,
      Integer tokenCount) {

    public enum Modality {
      MODALITY_UNSPECIFIED,
      TEXT,
      IMAGE,
      VIDEO,
      AUDIO,
      DOCUMENT
    }

  }

  /**
   * Cached prompt tokens are subtracted from the per-modality prompt count so they are not logged
   * twice. For example, 100 TEXT prompt tokens with 40 cached give a CACHED entry of 40 and a
   * BASIC entry of 60.
   */
  public List<TokenLog> createTokenUsageLog() {
    List<TokenLog> usages = new ArrayList<>();
    Map<Modality, Integer> promptTokens = convertTokenDetails(this.promptTokensDetails(), this.promptTokenCount());
    // When both cache details and the cached count are missing, this yields TEXT mapped to 0. A
    // CACHED TEXT entry with 0 tokens is then still logged.
    Map<Modality, Integer> cachedTokens = convertTokenDetails(this.cacheTokensDetails(), this.cachedContentTokenCount());
    for (Map.Entry<Modality, Integer> m : cachedTokens.entrySet()) {
      usages.add(new TokenLog(m.getKey(), Direction.PROMPT, TokenType.CACHED, m.getValue()));
    }
    for (Map.Entry<Modality, Integer> m : promptTokens.entrySet()) {
      int count = m.getValue();
      if (cachedTokens.containsKey(m.getKey())) {
        count -= cachedTokens.get(m.getKey());
      }
      usages.add(new TokenLog(m.getKey(), Direction.PROMPT, TokenType.BASIC, count));
    }
    // All response tokens are logged as TEXT, because candidatesTokensDetails is not read.
    if (this.candidatesTokenCount != null) {
      usages.add(new TokenLog(Modality.TEXT, Direction.RESPONSE, TokenType.BASIC, this.candidatesTokenCount));
    }
    if (this.thoughtsTokenCount != null) {
      usages.add(new TokenLog(Modality.TEXT, Direction.RESPONSE, TokenType.REASONING, this.thoughtsTokenCount));
    }
    return usages;
  }

  /**
   * Missing or empty details fall back to one TEXT entry holding totalCount, or 0 when that is
   * null too. Duplicate modalities, including several that map to OTHER, are summed. A null
   * tokenCount counts as 0.
   */
  private static Map<Modality, Integer> convertTokenDetails(List<ModalityTokenCount> details, Integer totalCount) {
    if (details == null || details.isEmpty()) {
      return Map.of(Modality.TEXT, totalCount != null ? totalCount : 0);
    }
    return details.stream()
        .collect(Collectors.toMap(
            mtc -> mapModality(mtc.modality()),
            mtc -> mtc.tokenCount() != null ? mtc.tokenCount() : 0,
            Integer::sum,
            () -> new EnumMap<>(Modality.class)
        ));
  }

  // Helper method for modality mapping
  private static Modality mapModality(ModalityTokenCount.Modality modality) {
    // MODALITY_UNSPECIFIED, and any value without its own case, is logged as OTHER.
    return switch (modality) {
      case TEXT -> Modality.TEXT;
      case IMAGE -> Modality.IMAGE;
      case VIDEO -> Modality.VIDEO;
      case AUDIO -> Modality.AUDIO;
      case DOCUMENT -> Modality.DOCUMENT;
      default -> Modality.OTHER;
    };
  }

}
