package fi.valnotia.ai.spring.chat.event;

/**
 * Base interface for events that carry a user- or assistant-facing message.
 *
 * <p>These events contain display-friendly text accessible via the {@link #message()} method.
 * Implementations include {@link SimpleUserEvent} and {@link AssistantEvent}.</p>
 *
 * @see UserEvent
 * @see SimpleUserEvent
 */
public interface ConversationEvent extends ChatEvent {
  /**
   * Returns the human-readable message text.
   *
   * @return the message content
   */
  String message();

}
