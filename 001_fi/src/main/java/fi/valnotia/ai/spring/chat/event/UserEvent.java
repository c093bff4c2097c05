package fi.valnotia.ai.spring.chat.event;

import fi.valnotia.ai.spring.discriminated.DiscriminatedUnion;

/**
 * Represents an input event from the user during a chat session.
 *
 * <p>Each user event exposes a correlation ID to match client responses with requests.
 * The default implementation ({@link SimpleUserEvent}) handles text messages.</p>
 *
 * @see ConversationEvent
 */
@DiscriminatedUnion
public interface UserEvent extends ChatEvent {
  /**
   * Returns the correlation ID for matching with client responses.
   *
   * @return the correlation ID for request-response matching, may be null
   */
  String correlationId();
}
