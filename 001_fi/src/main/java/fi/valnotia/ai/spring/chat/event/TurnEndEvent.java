package fi.valnotia.ai.spring.chat.event;

import fi.valnotia.ai.spring.discriminated.TypeId;

/**
 * Event signaling the end of a conversation turn.
 *
 */
@TypeId("turn_end")
public record TurnEndEvent() implements ChatEvent {

}
