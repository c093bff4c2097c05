/*
 * Stores key/value metadata rows for chats. upsert keeps one value per chat and key, updating the
 * row it finds or creating one, then saves it.
 */
package fi.valnotia.ai.spring.chat.persistence;

import fi.valnotia.ai.spring.chat.persistence.entity.Chat;
import fi.valnotia.ai.spring.chat.persistence.entity.ChatMetadata;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public interface ChatMetadataRepository extends JpaRepository<ChatMetadata, Long> {

    Optional<ChatMetadata> findByChatAndKey(Chat chat, String key);

    /**
     * A newly built row already holds value, so setValue only changes a row found by the lookup.
     */
    default void upsert(Chat chat, String key, String value) {
        var metadata = findByChatAndKey(chat, key).orElseGet(() -> new ChatMetadata(key, value, chat));
        metadata.setValue(value);
        save(metadata);
    }
}
