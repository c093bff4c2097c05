/*
 * Turns the item results of a finished batch job into stored chat evaluations. Each item's
 * metadata names the evaluator that made the request. That evaluator parses and enriches the
 * reply, and the results are saved in groups of up to BATCH_SIZE. Items that cannot be read,
 * failed, name an unknown evaluator or fail to parse are logged and skipped, so one bad item does
 * not stop the rest.
 */
package fi.valnotia.ai.spring.chat.evaluation;

import fi.valnotia.ai.spring.batch.AbstractBatchApiCompletionHandler;
import fi.valnotia.ai.spring.batch.BatchApiProvider;
import fi.valnotia.ai.spring.batch.BatchService;
import fi.valnotia.ai.spring.chat.ChatResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BatchEvaluationResultHandler extends AbstractBatchApiCompletionHandler {

	private static final int BATCH_SIZE = 50;

	/**
	 * Built once from every evaluator bean; Collectors.toMap throws at startup if two evaluators
	 * share a name.
	 */
	private final Map<String, AbstractLlmChatEvaluator<?>> evaluatorsByName;

	private final ChatEvaluationService chatEvaluationService;


	@Autowired
	public BatchEvaluationResultHandler(
		BatchApiProvider batchApiProvider,
		BatchService batchService,
		List<AbstractLlmChatEvaluator<?>> evaluators,
		ChatEvaluationService chatEvaluationService
	) {
		super(batchApiProvider, batchService);
		this.evaluatorsByName = evaluators.stream()
			.collect(Collectors.toMap(AbstractLlmChatEvaluator::getName, Function.identity()));
		this.chatEvaluationService = chatEvaluationService;
	}


	@Override
	protected void handleBatch(Stream<BatchItemResponse> responseStream) {
		List<ChatEvaluationService.PendingEvaluation> buffer = new ArrayList<>(BATCH_SIZE);

		// The buffer is flushed each time it reaches 50. With 120 usable items, for example, the
		// saves are 50, 50, and then the last 20 after the loop.
		responseStream.forEach(item -> {
			ChatEvaluationService.PendingEvaluation pending = toEvaluation(item);
			if (pending == null) {
				return;
			}

			buffer.add(pending);
			if (buffer.size() >= BATCH_SIZE) {
				flush(buffer);
			}
		});

		if (!buffer.isEmpty()) {
			flush(buffer);
		}
	}


	/**
	 * A failed save is logged and that group is dropped. The finally block clears the buffer
	 * either way, so later items never repeat or re-save earlier ones.
	 */
	private void flush(List<ChatEvaluationService.PendingEvaluation> buffer) {
		try {
			chatEvaluationService.saveBatchEvaluations(buffer);
		} catch (RuntimeException e) {
			LOG.error("Failed to persist evaluation batch of {} items", buffer.size(), e);
		} finally {
			buffer.clear();
		}
	}


	@SuppressWarnings("null")
	private ChatEvaluationService.PendingEvaluation toEvaluation(BatchItemResponse item) {
		EvaluationBatchMetadata metadata;
		try {
			metadata = item.getMetadata(EvaluationBatchMetadata.class);
		} catch (IOException e) {
			LOG.error("Failed to deserialize evaluation batch metadata for requestKey={}", item.requestKey(), e);
			return null;
		}

		if (metadata == null) {
			LOG.warn("No metadata found for batch item: requestKey={}", item.requestKey());
			return null;
		}

		if (!item.isSuccess()) {
			LOG.warn("Batch item failed: chatId={}, evaluator={}", metadata.chatId(), metadata.evaluatorName());
			return null;
		}

		AbstractLlmChatEvaluator<?> evaluator = evaluatorsByName.get(metadata.evaluatorName());
		if (evaluator == null) {
			LOG.warn("Unknown evaluator in batch result: {}", metadata.evaluatorName());
			return null;
		}

		// A successful item can still lack a reply, so this is checked on its own.
		ChatResponse response = item.chatResponse().orElse(null);
		if (response == null) {
			LOG.warn("No chat response for batch item: chatId={}, evaluator={}", metadata.chatId(), metadata.evaluatorName());
			return null;
		}

		try {
			Object result = parseAndEnrich(evaluator, metadata, response);
			return new ChatEvaluationService.PendingEvaluation(metadata, evaluator, result);
		} catch (RuntimeException e) {
			LOG.error("Failed to parse evaluation result: chatId={}, evaluator={}", metadata.chatId(), metadata.evaluatorName(), e);
			return null;
		}
	}


	/**
	 * The generic T ties the parse output to the enrich input, which the wildcard-typed evaluator
	 * in the map could not do.
	 */
	private static <T> T parseAndEnrich(AbstractLlmChatEvaluator<T> evaluator, EvaluationBatchMetadata metadata, ChatResponse response) {
		T result = evaluator.parseResponse(response);
		return evaluator.enrichResult(metadata, result);
	}

}
