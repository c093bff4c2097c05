package fi.valnotia.ai.spring.chat.event;

/**
 * Base interface for internal chat events.
 *
 * <p>Internal events such as {@link TokenUsageEvent} represent system-level information.</p>
 *
 * @see ConversationEvent
 */
public interface InternalChatEvent extends ChatEvent {
}
