/*
 * Top-level Responses API result: status with an optional error and incomplete details, the
 * polymorphic output items, and usage that RUsageDetails can turn into token logs.
 */
package fi.valnotia.ai.spring.provider.openai.response.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public record RResponse(

    String id,

    @JsonProperty("created_at")
    Long createdAt,

    String status,
    RError error,

    @JsonProperty("incomplete_details")
    OIncompleteDetails incompleteDetails,

    Map<String, String> metadata,
    String model,
    List<ROutputItem> output,

    @JsonProperty("previous_response_id")
    String previousResponseId,

    RUsageDetails usage

) {

  /**
   * Carries the reason given in incomplete_details.
   */
  public record OIncompleteDetails(
      String reason) {
  }

  /**
   * Set when the status reports a failed response.
   */
  public record RError(
      String code,
      String message) {
  }

}
