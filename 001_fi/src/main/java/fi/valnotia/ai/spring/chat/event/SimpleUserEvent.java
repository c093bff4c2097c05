package fi.valnotia.ai.spring.chat.event;

import com.fasterxml.jackson.annotation.JsonInclude;

import fi.valnotia.ai.spring.discriminated.TypeId;

/**
 * A simple user event containing a text message and an optional correlation ID.
 *
 * <p>This is the default implementation of {@link UserEvent} for handling incoming user
 * messages. The optional correlation ID allows matching client responses with specific requests.</p>
 *
 * @param message the user's text message
 * @param correlationId optional ID to correlate client responses with requests
 */
@TypeId("user")
@JsonInclude(JsonInclude.Include.NON_NULL)
public record SimpleUserEvent(String message, String correlationId) implements UserEvent, ConversationEvent {
  /**
   * Creates a user event without a correlation ID.
   *
   * @param message the user's text message
   */
  public SimpleUserEvent(String message) {
    // A null correlationId is left out of the JSON because of NON_NULL.
    this(message, null);
  }
}
