package fi.valnotia.ai.spring.chat.evaluation.persistence;

import fi.valnotia.ai.spring.chat.evaluation.entity.ChatEvaluation;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA repository for {@link ChatEvaluation} entities.
 *
 * <p>Provides query methods for finding evaluations by chat analysis, evaluator type,
 * and version. Supports paginated retrieval.</p>
 *
 * @see ChatEvaluation
 */
@Transactional(propagation = Propagation.REQUIRES_NEW)
public interface ChatEvaluationRepository extends JpaRepository<ChatEvaluation, Long> {
  /**
   * Finds an evaluation by chat analysis, evaluator, and version.
   *
   * @param chatAnalysisId the chat analysis ID
   * @param evaluator the evaluator name
   * @param evaluatorVersion the evaluator version
   * @return the evaluation, or empty if not found
   */
  Optional<ChatEvaluation> findByChatAnalysisIdAndEvaluatorAndEvaluatorVersion(long chatAnalysisId, String evaluator,
      int evaluatorVersion);

  /**
   * Finds evaluations by evaluator and minimum version with pagination.
   *
   * @param evaluator the evaluator name
   * @param evaluatorVersion the minimum version to include
   * @param page pagination parameters
   * @return paginated list of evaluations
   */
  List<ChatEvaluation> findByEvaluatorAndEvaluatorVersionGreaterThanEqual(String evaluator, int evaluatorVersion,
      Pageable page);

}
