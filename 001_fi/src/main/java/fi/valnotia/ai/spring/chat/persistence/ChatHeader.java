package fi.valnotia.ai.spring.chat.persistence;

/**
 * Implemented by DefaultChatHeader; the chat id is a random UUID string set when a Chat is
 * constructed.
 */
public interface ChatHeader {
    /**
     * Public identifier of the chat (not the primary key of the database row).
     */
    String getChatId();
}
