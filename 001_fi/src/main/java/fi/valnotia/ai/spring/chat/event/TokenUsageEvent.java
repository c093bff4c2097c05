package fi.valnotia.ai.spring.chat.event;

import com.fasterxml.jackson.annotation.JsonInclude;

import fi.valnotia.ai.spring.Api;
import fi.valnotia.ai.spring.discriminated.TypeId;
import fi.valnotia.ai.spring.log.entity.Direction;
import fi.valnotia.ai.spring.log.entity.Modality;
import fi.valnotia.ai.spring.log.entity.TokenLog;
import fi.valnotia.ai.spring.log.entity.TokenLogMetadata;
import fi.valnotia.ai.spring.log.entity.TokenLogRequest;
import fi.valnotia.ai.spring.log.entity.TokenType;
import fi.valnotia.ai.spring.model.Model;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Event containing token usage information for LLM requests.
 *
 * <p>Captures model name, provider, and detailed token usage breakdown by modality, direction, and
 * token type. Includes optional metadata from the token log request.</p>
 *
 * @param requests list of token usage requests to log
 */
@TypeId("token_usage")
@JsonInclude(JsonInclude.Include.NON_NULL)
public record TokenUsageEvent(List<TokenUsageRequest> requests) implements InternalChatEvent {
  /**
   * Factory method to convert a {@link TokenLogRequest} to a {@code TokenUsageEvent}.
   *
   * @param request the token log request containing usage data and metadata
   * @return a new TokenUsageEvent wrapping the request, or null if request is null
   */
  public static TokenUsageEvent from(TokenLogRequest request) {
    // A null request yields a null event, so callers must check the result before publishing it.
    if (request == null) {
      return null;
    }
    // An event built here always holds exactly one request.
    return new TokenUsageEvent(List.of(TokenUsageRequest.from(request)));
  }

  /**
   * A single token usage request within a token usage event.
   *
   * @param modelName the name of the LLM model
   * @param provider the LLM provider name, may be null
   * @param tokenLogs list of token usage entries
   * @param metadata optional metadata from the token log request
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public record TokenUsageRequest(String modelName, String provider, List<TokenUsageEntry> tokenLogs,
      Map<String, String> metadata) {
    /**
     * Creates a token usage request without metadata.
     *
     * @param modelName the name of the LLM model
     * @param provider the LLM provider name
     * @param tokenLogs list of token usage entries
     */
    public TokenUsageRequest(String modelName, String provider, List<TokenUsageEntry> tokenLogs) {
      // Null metadata is left out of the JSON because of NON_NULL.
      this(modelName, provider, tokenLogs, null);
    }

    /**
     * Factory method to convert a {@link TokenLogRequest} to a TokenUsageRequest.
     *
     * @param request the token log request
     * @return converted token usage request
     */
    public static TokenUsageRequest from(TokenLogRequest request) {
      // Entries keep the order of request.getTokenLogs().
      List<TokenUsageEntry> entries = request.getTokenLogs().stream().map(TokenUsageEntry::from).toList();
      // Collectors.toMap throws IllegalStateException on a duplicate metadata key and
      // NullPointerException on a null value. The resulting map does not keep insertion order.
      Map<String, String> metadata = request.getMetadata().stream()
          .collect(Collectors.toMap(TokenLogMetadata::getKey, TokenLogMetadata::getValue));
      Model<Api> model = request.getModel();
      // A missing provider becomes null and is therefore left out of the JSON.
      return new TokenUsageRequest(model.name(), model.provider().orElse(null), entries, metadata);
    }
  }

  /**
   * A single token usage entry with modality, direction, and token type.
   *
   * @param modality the modality
   * @param direction the direction
   * @param tokenType the token type
   * @param tokenTypeDetail optional additional detail about token type
   * @param tokenCount the number of tokens consumed
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public record TokenUsageEntry(Modality modality, Direction direction, TokenType tokenType, String tokenTypeDetail,
      int tokenCount) {
    /**
     * Factory method to convert a {@link TokenLog} entity to a TokenUsageEntry.
     *
     * @param tokenLog the token log entity
     * @return converted token usage entry
     */
    public static TokenUsageEntry from(TokenLog tokenLog) {
      // A field-for-field copy, so the event no longer references the TokenLog entity.
      return new TokenUsageEntry(tokenLog.getModality(),
          tokenLog.getDirection(),
          tokenLog.getTokenType(),
          tokenLog.getTokenTypeDetail(),
          tokenLog.getTokenCount());
    }
  }
}
