/*
 * Holds Responses API token counts and turns them into TokenLog entries, splitting cached input
 * and reasoning output out of their totals so no token is counted twice.
 */
package fi.valnotia.ai.spring.provider.openai.response.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import fi.valnotia.ai.spring.log.entity.Direction;
import fi.valnotia.ai.spring.log.entity.Modality;
import fi.valnotia.ai.spring.log.entity.TokenLog;
import fi.valnotia.ai.spring.log.entity.TokenType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

@JsonIgnoreProperties(ignoreUnknown = true)
public record RUsageDetails(

    @JsonProperty("input_tokens")
    Integer inputTokens,

    @JsonProperty("input_tokens_details")
    RInputTokenDetails inputTokensDetails,

    @JsonProperty("output_tokens")
    Integer outputTokens,

    @JsonProperty("output_tokens_details")
    ROutputTokenDetails outputTokensDetails,

    @JsonProperty("total_tokens")
    Integer totalTokens

) {

  /**
   * Adds entries in the order cached prompt, basic prompt, reasoning response, basic response, all
   * TEXT modality, skipping any whose source is null, so all null gives an empty list. Example:
   * input 1000 with 200 cached and output 500 with 120 reasoning gives CACHED 200, BASIC 800,
   * REASONING 120, BASIC 380.
   */
  public List<TokenLog> createTokenUsageLog() {

    List<TokenLog> usages = new ArrayList<>();

    // Empty when either the details object or its cachedTokens is null, so a zero count is still
    // logged but a missing one is not.
    Optional<Integer> cachedTokens = Optional.ofNullable(inputTokensDetails()).map(RInputTokenDetails::cachedTokens);

    if (cachedTokens.isPresent()) {
      usages.add(new TokenLog(Modality.TEXT, Direction.PROMPT, TokenType.CACHED, cachedTokens.get()));
    }

    // Without inputTokens no basic prompt entry is made, even when a cached entry was.
    if (inputTokens() != null) {

      int count = inputTokens();

      // Cached tokens are logged separately, so the basic count excludes them
      if (cachedTokens.isPresent()) {
        count -= cachedTokens.get();
      }

      usages.add(new TokenLog(Modality.TEXT, Direction.PROMPT, TokenType.BASIC, count));

    }

    Optional<Integer> reasoningTokens = Optional.ofNullable(outputTokensDetails()).map(ROutputTokenDetails::reasoningTokens);

    if (reasoningTokens.isPresent()) {
      usages.add(new TokenLog(Modality.TEXT, Direction.RESPONSE, TokenType.REASONING, reasoningTokens.get()));
    }

    if (outputTokens() != null) {

      int count = outputTokens();

      // Reasoning tokens are logged separately, so the basic count excludes them
      if (reasoningTokens.isPresent()) {
        count -= reasoningTokens.get();
      }

      usages.add(new TokenLog(Modality.TEXT, Direction.RESPONSE, TokenType.BASIC, count));

    }

    return usages;

  }

  public record RInputTokenDetails(

      @JsonProperty("cached_tokens")
      Integer cachedTokens

  ) {
  }

  public record ROutputTokenDetails(

      @JsonProperty("reasoning_tokens")
      Integer reasoningTokens

  ) {
  }

}
