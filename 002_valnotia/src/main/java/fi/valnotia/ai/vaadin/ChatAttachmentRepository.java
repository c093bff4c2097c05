/*
 * Spring Data JPA derives both lookups from their method names, returning either one attachment or
 * all attachments linked to a chat.
 */
package fi.valnotia.ai.vaadin;

import fi.valnotia.ai.vaadin.entity.Chat;
import fi.valnotia.ai.vaadin.entity.ChatAttachment;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ChatAttachmentRepository extends JpaRepository<ChatAttachment, Long> {

	ChatAttachment findChatAttachmentByChat(Chat chat);

	List<ChatAttachment> findChatAttachmentsByChat(Chat chat);

}
