package fi.valnotia.ai.spring.chat.regression.model;

import java.time.OffsetDateTime;
import java.util.List;

/**
 * Metadata for a conversation in a batch test execution.
 *
 * @param startTime when the batch started
 * @param executionId the batch execution ID
 * @param testCaseId the test case ID
 * @param testClass the test class name
 * @param staticHistory the static turns that form the base conversation
 */
public record RegressionTestBatchMetadata(OffsetDateTime startTime, long executionId, long testCaseId,
		String testClass, int turnIndex, List<TestCaseTurn.StaticTurn> staticHistory) {
}
