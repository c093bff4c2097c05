/*
 * Spring Data JPA repository for chats, with queries derived from method names and two default
 * helpers that fix the favorite flag. All list queries sort by id, highest first.
 */
package fi.valnotia.ai.vaadin;

import fi.valnotia.ai.vaadin.entity.Chat;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public interface ChatRepository extends JpaRepository<Chat, Long> {

    Chat findChatByChatId(String chatId);

    /**
     * Matching on username as well means a chat id belonging to another user returns null.
     */
    Chat findChatByChatIdAndUsername(String chatId, String username);

    List<Chat> findAllByUsernameAndFavoriteOrderByIdDesc(String username, boolean favorite);

    default List<Chat> findFavoriteChats(String username) {
        return findAllByUsernameAndFavoriteOrderByIdDesc(username, true);
    }

    /**
     * The start time bound is strict, so a chat started exactly at startTime is excluded.
     */
    List<Chat> findAllByUsernameAndChatTypeAndFavoriteAndStartTimeGreaterThanOrderByIdDesc(String username, String chatType, boolean favorite, LocalDateTime startTime);

    default List<Chat> findNonFavoriteChats(String username, String chatType, LocalDateTime startTime) {
        return findAllByUsernameAndChatTypeAndFavoriteAndStartTimeGreaterThanOrderByIdDesc(username, chatType, false, startTime);
    }

    /**
     * Both bounds are inclusive, so chats starting exactly at start or end are included.
     */
    List<Chat> findAllByStartTimeGreaterThanEqualAndStartTimeLessThanEqualOrderByIdDesc(LocalDateTime start, LocalDateTime end);

    int deleteByStartTimeLessThanAndFavorite(LocalDateTime refTime, boolean favorite);
}
