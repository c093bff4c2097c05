package fi.valnotia.ai.spring.chat.evaluation;

import fi.valnotia.ai.spring.chat.evaluation.entity.ChatAnalysis;
import fi.valnotia.ai.spring.chat.persistence.entity.Chat;

import java.util.List;

/**
 * Interface for chat evaluators that analyze chat content for a {@link ChatAnalysis}.
 * <p>
 * Evaluators are injected as Spring beans and executed by {@link ChatEvaluationRunner}.
 *
 * @param <T> type of the evaluation result
 */
public interface ChatEvaluator<T> {

    /**
     * Unique name identifying this evaluator.
     * Used as the value in {@link ChatEvaluation#getEvaluator()}.
     */
    String getName();

    /**
     * Version of this evaluator implementation.
     */
    int getVersion();

    /**
     * The result class for this evaluator.
     * Used to deserialize stored evaluation results.
     */
    Class<T> getResultClass();

    /**
     * Check whether this evaluator should handle the given chat.
     *
     * @param chat the original chat entity
     * @param chatAnalysis the chat analysis entry
     * @return true if this evaluator should process this chat
     */
    boolean shouldHandle(Chat chat, ChatAnalysis chatAnalysis);

    /**
     * Evaluate the chat.
     *
     * @param chatAnalysis the chat analysis entry
     * @param chat the original chat entity
     * @param context the evaluation context of the current run
     */
    void evaluate(ChatAnalysis chatAnalysis, Chat chat, EvaluationContext context);

    /**
     * Called once after all chats of a run have been processed.
     */
    void done(EvaluationContext context);

    /**
     * The column names this evaluator contributes to the Excel report.
     * Returns an empty list (the default) if this evaluator does not participate in reporting.
     *
     * @return ordered list of column names
     */
    default List<String> getReportColumnNames() {
        // With no columns, any values returned by toReportValues are discarded.
        return List.of();
    }

    /**
     * Map a stored evaluation result to report values for this evaluator's columns.
     * The values must be in the same order as the list returned by {@link #getReportColumnNames()}.
     * Only called when this evaluator actually produced a result for the given chat.
     *
     * @param chatAnalysis the chat analysis entity
     * @param result the deserialized evaluation result
     * @return ordered list of column values matching the column names from {@link #getReportColumnNames()}
     */
    default List<Object> toReportValues(ChatAnalysis chatAnalysis, T result) {
        // Fewer values than columns leave null cells, and extra values are dropped.
        return List.of();
    }

    /**
     * Called once per evaluator at the start of each run. The default returns a fresh empty
     * context, so nothing carries over between runs.
     */
    default EvaluationContext initContext()
    {
        return EvaluationContext.empty();
    }
}
