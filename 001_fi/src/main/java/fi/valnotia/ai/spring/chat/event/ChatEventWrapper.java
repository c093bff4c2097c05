package fi.valnotia.ai.spring.chat.event;

import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.validation.constraints.NotNull;

import java.time.OffsetDateTime;
import java.util.Objects;

/**
 * Wrapper for chat events providing metadata for event routing and processing.
 *
 * <p>Contains the timestamp, chat identifier, optional turn identifier, target identifier,
 * and the actual {@link ChatEvent} payload. The target ID is used to route the event to the
 * appropriate client.</p>
 *
 * @param timestamp when the event was created
 * @param chatId the unique identifier of the chat
 * @param turnId the identifier of the turn, may be null
 * @param targetId the target subscriber identifier
 * @param event the actual event payload
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ChatEventWrapper(@NotNull OffsetDateTime timestamp, @NotNull String chatId, String turnId,
    @NotNull String targetId, @NotNull ChatEvent event) {
  /**
   * Creates a new ChatEventWrapper with null validation.
   *
   * @param timestamp when the event was created
   * @param chatId the unique identifier of the chat
   * @param turnId the identifier of the turn, may be null
   * @param targetId the target subscriber identifier
   * @param event the actual event payload
   */
  public ChatEventWrapper {
    // This compact constructor runs for every construction, including Jackson deserialization of
    // the record. A missing required field therefore fails fast with a NullPointerException.
    // turnId is not checked and may be null.
    Objects.requireNonNull(timestamp, "timestamp is required");
    Objects.requireNonNull(chatId, "chatId is required");
    Objects.requireNonNull(targetId, "targetId is required");
    Objects.requireNonNull(event, "event is required");
  }
}
