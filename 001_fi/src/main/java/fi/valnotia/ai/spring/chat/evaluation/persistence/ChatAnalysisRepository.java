package fi.valnotia.ai.spring.chat.evaluation.persistence;

import fi.valnotia.ai.spring.chat.evaluation.entity.ChatAnalysis;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA repository for {@link ChatAnalysis} entities.
 *
 * <p>Provides query methods for finding chat analyses by chat ID, time ranges,
 * and chat types. All operations use {@code REQUIRES_NEW} transaction propagation.</p>
 *
 * @see ChatAnalysis
 */
@Transactional(propagation = Propagation.REQUIRES_NEW)
public interface ChatAnalysisRepository extends JpaRepository<ChatAnalysis, Long> {
  /**
   * Finds a chat analysis by its chat ID.
   *
   * @param chatId the chat ID
   * @return the chat analysis, or null if not found
   */
  ChatAnalysis findByChatId(String chatId);

  /**
   * Finds all chat analyses starting within a time range, with evaluations eagerly loaded.
   *
   * @param startTime the range start
   * @param endTime the range end
   * @return list of chat analyses with their evaluations
   */
  @Query("""
      SELECT
       a FROM ChatAnalysis a
      LEFT JOIN FETCH
       a.evaluations
      WHERE
       a.chatStartTime >= :startTime AND a.chatStartTime <= :endTime
      """)
  List<ChatAnalysis> findByStartTimeBetweenWithEvaluations(OffsetDateTime startTime, OffsetDateTime endTime);

  /**
   * Finds all chat analyses starting within a time range and chat type list, with evaluations eagerly loaded.
   *
   * @param startTime the range start
   * @param endTime the range end
   * @param chatTypes the chat types to include
   * @return list of chat analyses with their evaluations
   */
  @Query("""
      SELECT
       a FROM ChatAnalysis a
      LEFT JOIN FETCH
       a.evaluations
      WHERE
       a.chatStartTime >= :startTime AND a.chatStartTime <= :endTime AND a.chatType IN :chatTypes
      """)
  List<ChatAnalysis> findByStartTimeBetweenAndChatTypeInWithEvaluations(OffsetDateTime startTime,
      OffsetDateTime endTime, List<String> chatTypes);

}
