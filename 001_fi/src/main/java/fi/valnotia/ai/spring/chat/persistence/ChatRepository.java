/*
 * Persists Chat entities and finds them by public chat id, by owning identity, or by creation-time
 * window, optionally narrowed to a list of tools. createChat builds a chat with a new id and
 * timestamp and saves it.
 */
package fi.valnotia.ai.spring.chat.persistence;

import fi.valnotia.ai.spring.chat.persistence.entity.Chat;
import fi.valnotia.ai.spring.chat.persistence.entity.UserIdentity;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public interface ChatRepository extends JpaRepository<Chat, Long> {

    /**
     * Find any chat with the given chat id.
     */
    Optional<Chat> findByChatId(String chatId);
    
    /**
     * Find a chat with the given chat id and valid for the given user identity.
     */
    Optional<Chat> findByChatIdAndUserIdentity(String chatId, UserIdentity userIdentity);

    List<Chat> findAllByUserIdentity(UserIdentity userIdentity);

    /**
     * Between makes both bounds inclusive, and results are ordered oldest first.
     */
    Stream<Chat> findAllByCreationTimeBetweenOrderByCreationTimeAsc(OffsetDateTime startInclusive, OffsetDateTime endInclusive);
    /**
     * This is the same window as above, limited to chats whose tool is in the list. A chat with a
     * null tool cannot match an IN condition.
     */
    Stream<Chat> findAllByCreationTimeBetweenAndToolInOrderByCreationTimeAsc(OffsetDateTime startInclusive, OffsetDateTime endInclusive, List<String> tools);

    /**
     * Chats without a tool are skipped, so each non-null tool appears once, sorted ascending.
     */
    @Query("SELECT DISTINCT c.tool FROM Chat c WHERE c.tool IS NOT NULL ORDER BY c.tool ASC")
    List<String> findDistinctTools();
    
    /**
     * Returns the instance that was passed to save, not save's return value. The Chat constructor
     * ignores a null metadata map.
     */
    default Chat createChat(String tool, UserIdentity userIdentity, Map<String, String> metadata) {
        var result = new Chat(userIdentity, tool, metadata);
        save(result);
        return result;
    }

    /**
     * Delegates with an empty map, so no metadata rows are added.
     */
    default Chat createChat(String tool, UserIdentity userIdentity) {
        return createChat(tool, userIdentity, Map.of());
    }
}
