/*
 * Holds a read-only summary of a chat: its public id, a timestamp and its metadata, built from a
 * Chat entity.
 */
package fi.valnotia.ai.spring.chat.persistence;

import fi.valnotia.ai.spring.chat.persistence.entity.Chat;

import java.time.OffsetDateTime;
import java.util.Map;

public record DefaultChatHeader(String chatId, OffsetDateTime lastUpdated, Map<String, String> metadata) implements ChatHeader {

    /**
     * Returns null for a null chat. lastUpdated is filled with the chat's creation time.
     */
    public static DefaultChatHeader from(Chat chat) {
        if (chat == null) {
            return null;
        }
        return new DefaultChatHeader(chat.getChatId(), chat.getCreationTime(), chat.getMetadata());
    }

    @Override
    public String getChatId() {
        return chatId;
    }
}
