/*
 * Looks up one chat by chat id and owning user identity, and reads that chat's conversation events
 * inside a read-only transaction. Callers then get a chat whose events were already fetched while
 * the transaction was open.
 */
package fi.valnotia.ai.vaadin.cs;

import fi.valnotia.ai.spring.chat.event.ConversationEvent;
import fi.valnotia.ai.spring.chat.persistence.ChatRepository;
import fi.valnotia.ai.spring.chat.persistence.entity.Chat;
import fi.valnotia.ai.spring.chat.persistence.entity.UserIdentity;

import java.util.Optional;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ChatLoadingService {

    private final ChatRepository chatRepository;

    public ChatLoadingService(ChatRepository chatRepository) {
        this.chatRepository = chatRepository;
    }

    /**
     * Find a chat with its conversation events loaded within the transaction.
     */
    @Transactional(readOnly = true)
    public Optional<Chat> findChatWithEvents(String chatId, UserIdentity userIdentity) {
        Optional<Chat> chat = chatRepository.findByChatIdAndUserIdentity(chatId, userIdentity);
        // Calls listEvents before the method returns so the events are read while the transaction
        // is still open, and ignores the returned list. An empty Optional skips the call.
        chat.ifPresent(c -> c.listEvents(ConversationEvent.class));
        return chat;
    }
}
