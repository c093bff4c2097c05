package fi.valnotia.ai.spring.chat.event;

import com.fasterxml.jackson.annotation.JsonInclude;

import fi.valnotia.ai.spring.discriminated.TypeId;

/**
 * Event indicating a guardrail pattern was detected in a message turn.
 *
 */
@TypeId("guard_rail")
@JsonInclude(JsonInclude.Include.NON_NULL)
public record GuardRailEvent() implements ChatEvent {
  /** Shared singleton instance since GuardRailEvent has no state. */
  public static final GuardRailEvent INSTANCE = new GuardRailEvent();

}
