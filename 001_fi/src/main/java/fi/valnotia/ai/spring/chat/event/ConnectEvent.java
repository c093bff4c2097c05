package fi.valnotia.ai.spring.chat.event;

import com.fasterxml.jackson.annotation.JsonInclude;

import fi.valnotia.ai.spring.discriminated.TypeId;

/**
 * Event indicating client connection to a chat channel is established.
 *
 */
@TypeId("connect")
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ConnectEvent() implements ChatEvent {
  /** Shared singleton instance since ConnectEvent has no state. */
  public static final ConnectEvent INSTANCE = new ConnectEvent();

}
