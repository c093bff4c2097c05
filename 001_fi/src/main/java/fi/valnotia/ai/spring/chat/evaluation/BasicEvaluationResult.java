/*
 * Pairs the model's evaluation with the chat's own summary and user rating; withChatData returns a
 * new copy with both filled in.
 */
package fi.valnotia.ai.spring.chat.evaluation;

public record BasicEvaluationResult(
	BasicEvaluation evaluation,
	String summary,
	Object userRating
) {

	BasicEvaluationResult withChatData(String summary, Object userRating) {
		return new BasicEvaluationResult(evaluation, summary, userRating);
	}

}
