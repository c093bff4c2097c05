package fi.valnotia.ai.spring.chat.evaluation;

import fi.valnotia.ai.spring.chat.evaluation.entity.ChatAnalysis;
import fi.valnotia.ai.spring.chat.evaluation.entity.ChatEvaluation;
import fi.valnotia.ai.spring.chat.evaluation.persistence.ChatAnalysisRepository;
import fi.valnotia.ai.spring.chat.evaluation.persistence.ChatEvaluationRepository;
import fi.valnotia.ai.spring.chat.persistence.entity.Chat;
import fi.valnotia.ai.spring.chat.persistence.entity.ChatTurn;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service for managing chat analysis entries and their evaluation results.
 * <p>
 * Handles find-or-create logic for {@link ChatAnalysis}, updates analysis metrics
 * after processing a chat, and persists individual {@link ChatEvaluation} results
 * per evaluator.
 */
@Service
public class ChatEvaluationService {

    private static final Logger LOG = LoggerFactory.getLogger(ChatEvaluationService.class);

    private final ChatAnalysisRepository chatAnalysisRepository;
    private final ChatEvaluationRepository chatEvaluationRepository;

    @Autowired
    public ChatEvaluationService(ChatAnalysisRepository chatAnalysisRepository,
                                  ChatEvaluationRepository chatEvaluationRepository) {
        this.chatAnalysisRepository = chatAnalysisRepository;
        this.chatEvaluationRepository = chatEvaluationRepository;
    }

    /**
     * Find or create a {@link ChatAnalysis} for the given chat and update it with current metrics.
     * <p>
     * On first call, creates a new analysis with basic information (user, tool, times).
     * On subsequent calls, updates the analysis with new data (turn count, end time).
     *
     * @param chat the chat to process
     * @return the found or created chat analysis
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public ChatAnalysis analyzeChat(Chat chat) {
        // There is at most one analysis per chatId. Later runs update the found analysis instead
        // of creating another.
        ChatAnalysis analysis = chatAnalysisRepository.findByChatId(chat.getChatId());
        if (analysis == null) {
            analysis = new ChatAnalysis(chat.getChatId(), chat.getUserIdentity(),
                    chat.getTool(), chat.getCreationTime());
        }

        updateAnalysisFromChat(analysis, chat);
        // Callers must use the returned instance, since Spring Data save may return a different
        // object than it was given.
        return chatAnalysisRepository.save(analysis);
    }

    private void updateAnalysisFromChat(ChatAnalysis analysis, Chat chat) {
        List<ChatTurn> chatTurns = chat.getChatTurns();

        // Calculate end time from last turn or chat creation
        OffsetDateTime endTime = chat.getCreationTime();
        // End time falls back to the chat creation time when there are no turns or the last turn
        // has no creation time. Only the last element of the list is checked.
        if (chatTurns.size() > 0) {
            ChatTurn lastTurn = chatTurns.get(chatTurns.size() - 1);
            if (lastTurn.getCreationTime() != null) {
                endTime = lastTurn.getCreationTime();
            }
        }

        // The turn count includes every turn, whether or not it has a creation time.
        analysis.update(chat.getChatTurns().size(), endTime);
    }

    /**
     * Get evaluation results for the given evaluator, deserializing each result to the specified type.
     */
    public <T> List<T> getEvaluationResults(String evaluatorName, int minEvaluatorVersion,
                                             Class<T> resultClass, Pageable pageable) {
        // Only evaluations with version >= minEvaluatorVersion are read. Rows that fail to
        // deserialize are dropped, so a page can hold fewer items than its size.
        return chatEvaluationRepository.findByEvaluatorAndEvaluatorVersionGreaterThanEqual(
                evaluatorName, minEvaluatorVersion, pageable).stream()
                .map(e -> {
                    try {
                        return e.getData(resultClass);
                    } catch (RuntimeException ex) {
                        LOG.debug("Failed to deserialize evaluation data for evaluator={}, id={}",
                                evaluatorName, e.getId(), ex);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Persist the results of a batch of evaluations.
     * <p>
     * Each evaluation contains its metadata (chat ID, evaluator name/version),
     * the evaluator itself, and the result to persist.
     *
     * @param evaluations the list of evaluations to process
     */
    @Transactional
    public void saveBatchEvaluations(List<PendingEvaluation> evaluations) {
        // Each item is independent. A failure is logged and the loop continues, all within one
        // transaction.
        for (PendingEvaluation pending : evaluations) {
            try {
                EvaluationBatchMetadata metadata = pending.metadata();
                ChatAnalysis analysis = chatAnalysisRepository.findById(metadata.chatAnalysisId()).orElse(null);
                // If the analysis id is no longer found, the result is skipped.
                if (analysis == null) {
                    LOG.warn("Chat analysis not found: id={}, chatId={}",
                            metadata.chatAnalysisId(), metadata.chatId());
                    continue;
                }
                // The stored name and version come from pending.evaluator(), not from the
                // metadata's evaluatorName/evaluatorVersion. Only startTime is taken from the
                // metadata.
                saveEvaluation(analysis, pending.evaluator(), pending.result(), metadata.startTime());
            } catch (RuntimeException e) {
                LOG.error("Failed to persist evaluation result: chatId={}, evaluator={}",
                        pending.metadata().chatId(), pending.metadata().evaluatorName(), e);
            }
        }
    }


    /**
     * Represents a pending evaluation, including its {@link ChatEvaluator},
     * collected result, and metadata needed to persist it.
     */
    public record PendingEvaluation(EvaluationBatchMetadata metadata, ChatEvaluator<?> evaluator, Object result) {}

    /**
     * Persist a single evaluation result, replacing any existing result
     * for the same evaluator name and version.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void saveEvaluation(ChatAnalysis analysis, ChatEvaluator<?> evaluator,
                                Object result, OffsetDateTime startTime) {
        // Only the same name and version is replaced. Other versions stay, and the Excel report
        // picks the highest.
        Optional<ChatEvaluation> existing = chatEvaluationRepository
                .findByChatAnalysisIdAndEvaluatorAndEvaluatorVersion(
                        analysis.getId(), evaluator.getName(), evaluator.getVersion());
        if (existing.isPresent()) {
            LOG.warn("Removing existing evaluation result for analysisId={}, evaluator={} v{}",
                    analysis.getId(), evaluator.getName(), evaluator.getVersion());
            chatEvaluationRepository.delete(existing.get());
        }

        ChatEvaluation evaluation = new ChatEvaluation(startTime, evaluator.getName(), evaluator.getVersion(), result);
        // The evaluation is linked to its analysis before it is saved.
        analysis.addEvaluation(evaluation);
        chatEvaluationRepository.save(evaluation);
    }

    /**
     * Find chat analyses by time range and optional chat types, with evaluations eagerly loaded.
     */
    public List<ChatAnalysis> findAnalyses(OffsetDateTime startTime, OffsetDateTime endTime, List<String> chatTypes) {
        // A null or empty chatTypes means no type filter.
        if (chatTypes != null && !chatTypes.isEmpty()) {
            return chatAnalysisRepository.findByStartTimeBetweenAndChatTypeInWithEvaluations(
                    startTime, endTime, chatTypes);
        }
        return findAnalyses(startTime, endTime);
    }

    /**
     * Find chat analyses by time range, with evaluations eagerly loaded.
     */
    private List<ChatAnalysis> findAnalyses(OffsetDateTime startTime, OffsetDateTime endTime) {
        return chatAnalysisRepository.findByStartTimeBetweenWithEvaluations(startTime, endTime);
    }
}
