/*
 * Processes finished batch API results for regression tests: each item's metadata names an
 * execution, which is loaded, marked COMPLETED with the response text and model name or marked
 * FAILED, and then buffered. Buffered executions are saved in groups of FLUSH_SIZE, with a final
 * save for any remainder. Items whose metadata cannot be read or is missing, or whose execution is
 * not found, are logged and skipped. When a group fails to save, it is logged and dropped, not
 * retried.
 */
package fi.valnotia.ai.spring.chat.regression;

import fi.valnotia.ai.spring.batch.AbstractBatchApiCompletionHandler;
import fi.valnotia.ai.spring.batch.BatchApiProvider;
import fi.valnotia.ai.spring.batch.BatchService;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.regression.entity.RegressionTestExecution;
import fi.valnotia.ai.spring.chat.regression.model.RegressionTestBatchMetadata;
import fi.valnotia.ai.spring.chat.regression.model.TestExecutionStatus;
import fi.valnotia.ai.spring.chat.regression.persistence.RegressionTestExecutionRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.stereotype.Component;

/**
 * Handles completed batch chat completions belonging to regression tests,
 * extracts the chat response, and updates the corresponding
 * {@link RegressionTestExecution} records in bulk.
 * <p>
 * Only activated when an {@link AbstractRegressionTestController} bean is present.
 */
@Component
@ConditionalOnBean(AbstractRegressionTestController.class)
public class BatchRegressionTestResultHandler extends AbstractBatchApiCompletionHandler {

    /**
     * For example, 120 updated executions are saved as 50, 50, then 20 in the final flush.
     */
    private static final int FLUSH_SIZE = 50;

    private final RegressionTestExecutionRepository executionRepository;

    public BatchRegressionTestResultHandler(BatchApiProvider batchApiProvider,
                                             BatchService batchService,
                                             RegressionTestExecutionRepository executionRepository) {
        super(batchApiProvider, batchService);
        this.executionRepository = executionRepository;
    }

    @Override
    protected void handleBatch(Stream<BatchItemResponse> responseStream) {
        // A single buffer is reused across flushes; flush always empties it.
        var buffer = new ArrayList<RegressionTestExecution>(FLUSH_SIZE);

        responseStream.forEach(item -> {
            var execution = processItem(item);
            // Null means the item was skipped, so nothing is buffered for it.
            if (execution != null) {
                buffer.add(execution);
                if (buffer.size() >= FLUSH_SIZE) {
                    flush(buffer);
                }
            }
        });

        // Saves the remainder that never reached FLUSH_SIZE.
        if (!buffer.isEmpty()) {
            flush(buffer);
        }
    }

    private void flush(List<RegressionTestExecution> buffer) {
        try {
            // The whole group is saved in one saveAll call, so one failure loses every execution
            // in that group.
            executionRepository.saveAll(buffer);
        } catch (RuntimeException e) {
            LOG.error("Failed to persist regression test batch of {} items", buffer.size(), e);
            // Drop this batch
        } finally {
            // The buffer is cleared whether or not the save succeeded, so later items are never
            // merged with a failed group.
            buffer.clear();
        }
    }

    /**
     * Returns null to skip an item; otherwise returns the loaded execution with its status and any
     * response fields updated.
     */
    private RegressionTestExecution processItem(BatchItemResponse item) {
        RegressionTestBatchMetadata metadata;
        try {
            metadata = item.getMetadata(RegressionTestBatchMetadata.class);
        } catch (IOException e) {
            LOG.error("Failed to deserialize batch metadata for requestKey={}", item.requestKey(), e);
            return null;
        }

        if (metadata == null) {
            LOG.warn("No metadata found for batch item: requestKey={}", item.requestKey());
            return null;
        }

        // Costs one repository lookup per item.
        RegressionTestExecution execution = executionRepository.findById(metadata.executionId()).orElse(null);
        if (execution == null) {
            LOG.warn("Execution not found for batch item: executionId={}", metadata.executionId());
            return null;
        }

        // A failed item is still returned, so its FAILED status is saved.
        if (!item.isSuccess()) {
            LOG.warn("Batch item failed: executionId={}, testCaseId={}", metadata.executionId(), metadata.testCaseId());
            execution.setStatus(TestExecutionStatus.FAILED);
            return execution;
        }

        ChatResponse response = item.chatResponse().orElse(null);
        if (response == null) {
            LOG.warn("No chat response for batch item: executionId={}", metadata.executionId());
            execution.setStatus(TestExecutionStatus.FAILED);
            return execution;
        }

        try {
            // A response with no text is stored as an empty string. The batch path always stores
            // exactly one response, so in the controller's message pairs only the first trigger
            // turn gets it and later trigger turns show null.
            var responseText = response.getTextContent().orElse("");
            execution.setModelResponseList(List.of(responseText));
            // Runs after the response list is set, so if reading the model name throws, the
            // execution keeps that list but is marked FAILED.
            execution.setModel(response.getPrompt().model().name());
            execution.setStatus(TestExecutionStatus.COMPLETED);
            LOG.info("Batch completed test case: executionId={}, testCaseId={}",
                    metadata.executionId(), metadata.testCaseId());

        } catch (RuntimeException e) {
            LOG.error("Failed to parse batch response: executionId={}", metadata.executionId(), e);
            execution.setStatus(TestExecutionStatus.FAILED);
        }

        return execution;
    }
}
