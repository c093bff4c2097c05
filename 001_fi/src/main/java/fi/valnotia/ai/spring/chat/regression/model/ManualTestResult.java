package fi.valnotia.ai.spring.chat.regression.model;

import java.util.List;

/**
 * Result of a manually triggered regression test run.
 *
 * @param chatId the chat ID used for the test
 * @param model the model used for the test
 * @param responses list of assistant responses generated during the test
 */
public record ManualTestResult(String chatId, String model, List<String> responses, boolean failed) {
}
