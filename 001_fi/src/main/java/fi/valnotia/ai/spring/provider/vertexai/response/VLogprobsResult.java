package fi.valnotia.ai.spring.provider.vertexai.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * topCandidates is read as List<Object>, so Jackson fills it with generic maps and lists.
 * VTopCandidates is not applied to those entries.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record VLogprobsResult(
    // Length = total number of decoding steps.
    // The VTopCandidates may or may not be the actual candidates. Because the
    // value is user provided and it
    // Length is min(VTopCandidates, decoding_step).
    List<Object> topCandidates,

    // Length = total number of decoding steps.
    // Length = decoding_step.
    List<VLogprosCandidate> chosenCandidates
) {

  /**
   * No field here uses this type. Callers convert topCandidates entries into it if they need typed
   * access.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public record VTopCandidates(
      // Sorted by log probability in descending order.
      List<VLogprosCandidate> candidates
  ) {}

  @JsonIgnoreProperties(ignoreUnknown = true)
  public record VLogprosCandidate(
      // The candidate’s token string value.
      String token,

      // The candidate’s token id value.
      Integer tokenId,

      // The candidate's log probability.
      Double logProbability
  ) {}

}
