/*
 * Spring Data JPA repository for ChatAttachment entities with Long ids, queried by their Chat.
 */
package fi.valnotia.ai.vaadin.cs;

import fi.valnotia.ai.spring.chat.persistence.entity.Chat;
import fi.valnotia.ai.vaadin.cs.entity.ChatAttachment;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ChatAttachmentRepository extends JpaRepository<ChatAttachment, Long> {

    /**
     * Single-result lookup, so Spring Data fails when several attachments match.
     */
    ChatAttachment findChatAttachmentByChat(final Chat chat);

    List<ChatAttachment> findChatAttachmentsByChat(final Chat chat);
}
