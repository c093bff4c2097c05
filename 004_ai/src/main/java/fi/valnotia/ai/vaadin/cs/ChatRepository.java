/*
 * Spring Data JPA repository for Chat entities, where each abstract method's query is built from
 * its name, so renaming one changes its query. Most per-user lookups exclude soft-deleted chats
 * and sort by descending id. The default methods fix the favorite flag so callers pass only the
 * profile, the types and the cutoff. The paged range queries, the chat-type listing and the bulk
 * delete do not filter on the deleted flag.
 */
package fi.valnotia.ai.vaadin.cs;

import fi.valnotia.ai.vaadin.cs.entity.Chat;
import fi.valnotia.ai.vaadin.cs.entity.UserProfile;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public interface ChatRepository extends JpaRepository<Chat, Long>
{
  /**
   * Returns null when no undeleted chat matches both id and owner; a single-result derived query
   * like this fails if more than one row matches.
   */
  Chat findChatByChatIdAndUserProfileAndDeletedFalse(String chatId, UserProfile userProfile);

  /**
   * Same lookup without the owner check, so a chat id resolves whichever user owns it.
   */
  Chat findChatByChatIdAndDeletedFalse(String chatId);

  List<Chat> findAllByUserProfileAndFavoriteAndDeletedFalseOrderByIdDesc(UserProfile userProfile, boolean favorite);

  default List<Chat> findFavoriteChats(UserProfile userProfile)
  {
    return findAllByUserProfileAndFavoriteAndDeletedFalseOrderByIdDesc(userProfile, true);
  }

  List<Chat> findAllByUserProfileAndFavoriteAndStartTimeGreaterThanAndDeletedFalseOrderByIdDesc(UserProfile userProfile, boolean favorite, LocalDateTime date);

  /**
   * The date bound is strict, so a chat starting exactly at date is excluded.
   */
  default List<Chat> findFavoriteChats(UserProfile userProfile, LocalDateTime date)
  {
    return findAllByUserProfileAndFavoriteAndStartTimeGreaterThanAndDeletedFalseOrderByIdDesc(userProfile, true, date);
  }

  List<Chat> findAllByUserProfileAndChatTypeInAndFavoriteAndStartTimeGreaterThanAndDeletedFalseOrderByIdDesc(UserProfile userProfile, List<String> chatTypes, boolean favorite, LocalDateTime startTime);

  /**
   * Unlike the favorites lookups, this one also restricts by chat type; its start-time bound is
   * likewise strict.
   */
  default List<Chat> findNonFavoriteChats(UserProfile userProfile, List<String> chatTypes, LocalDateTime startTime)
  {
    return findAllByUserProfileAndChatTypeInAndFavoriteAndStartTimeGreaterThanAndDeletedFalseOrderByIdDesc(userProfile, chatTypes, false, startTime);
  }

  /**
   * Both bounds are inclusive, unlike the per-user lookups, and there is no owner filter, so pages
   * span all users.
   */
  Page<Chat> findAllByStartTimeGreaterThanEqualAndStartTimeLessThanEqualOrderByIdDesc(LocalDateTime startFrom, LocalDateTime startTo, Pageable pageable);

  Page<Chat> findAllByStartTimeGreaterThanEqualAndStartTimeLessThanEqualAndChatTypeInOrderByIdDesc(LocalDateTime startFrom, LocalDateTime startTo, List<String> chatTypes, Pageable pageable);

  /**
   * @return all distinct existing chat types.
   */
  @Query("SELECT DISTINCT c.chatType FROM Chat c WHERE c.chatType IS NOT NULL ORDER BY c.chatType")
  List<String> findDistinctChatTypes();

  /**
   * Deletes all chats older than given datetime with the given favorite status.
   *
   * @param deleteTime delete cutoff datetime
   * @param favorite favorite status of the chats to delete
   * @return number of chats deleted
   */
  int deleteByStartTimeLessThanAndFavorite(LocalDateTime deleteTime, boolean favorite);
}
