package fi.valnotia.ai.spring.chat.evaluation;

import fi.valnotia.ai.spring.batch.BatchRequest;

import java.time.OffsetDateTime;

/**
 * Metadata needed to process a completed batch evaluation result.
 * <p>
 * Package-private — not part of the public API.
 * Uses {@link BatchRequest}'s serialization.
 */
record EvaluationBatchMetadata(
        OffsetDateTime startTime,
        String chatId,
        String evaluatorName,
        int evaluatorVersion,
        long chatAnalysisId,
        String summary,
        Object userRating) {

    /**
     * The cause is kept. Only runtime exceptions are wrapped.
     */
    byte[] serialize() {
        try {
            return BatchRequest.serialize(this);
        } catch (RuntimeException e) {
            throw new IllegalStateException("Failed to serialize evaluation batch metadata", e);
        }
    }

    /**
     * Deserialization errors propagate unwrapped.
     */
    static EvaluationBatchMetadata deserialize(byte[] data) {
        return BatchRequest.deserialize(data, EvaluationBatchMetadata.class);
    }
}
