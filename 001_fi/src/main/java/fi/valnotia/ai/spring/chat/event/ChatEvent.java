package fi.valnotia.ai.spring.chat.event;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import fi.valnotia.ai.spring.discriminated.DiscriminatedUnion;

/**
 * Base interface for all chat events.
 *
 * <p>Events represent conversation state changes, user messages, assistant responses,
 * and internal actions. JSON serialization uses a discriminated union with
 * the {@code type} property for polymorphic deserialization.</p>
 *
 * @see UserEvent
 * @see ConversationEvent
 * @see InternalChatEvent
 */
@DiscriminatedUnion
@JsonTypeInfo(use = JsonTypeInfo.Id.SIMPLE_NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "type")
public interface ChatEvent {
}
