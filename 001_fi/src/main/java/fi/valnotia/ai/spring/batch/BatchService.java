package fi.valnotia.ai.spring.batch;

import fi.valnotia.ai.spring.batch.BatchStatus.Status;
import fi.valnotia.ai.spring.batch.persistence.BatchApiBatch;
import fi.valnotia.ai.spring.batch.persistence.BatchApiBatchRepository;
import fi.valnotia.ai.spring.batch.persistence.BatchApiRequest;
import fi.valnotia.ai.spring.batch.persistence.BatchApiRequestRepository;
import fi.valnotia.basics.spring.lock.LockException;
import fi.valnotia.basics.spring.lock.LockService;
import fi.valnotia.basics.spring.util.MessageChainUtils;
import fi.valnotia.basics.spring.util.MessageChainUtils.MessageChain;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.ClassUtils;

/**
 * Stores submitted batches and follows them: a scheduled poll asks the provider for the status of
 * each processing batch. A completed batch gets its responses stored per request, is handed to
 * its handler and has its provider files removed; a failed one is marked failed.
 */
@Service
public class BatchService {

	private static final Logger LOG = LoggerFactory.getLogger(BatchService.class);

	/**
	 * One instance polls at a time, so a batch is never handed to its handler twice.
	 */
	private static final String POLL_LOCK_NAME = "BatchService.poll";
	private static final Duration POLL_LOCK_VALIDITY = Duration.ofMinutes(30);

	private final BatchApiBatchRepository batchRepository;
	private final BatchApiRequestRepository requestRepository;
	private final BatchApiProvider batchApiProvider;
	private final LockService lockService;
	private final ApplicationContext applicationContext;
	private final TransactionTemplate transactionTemplate;

	public BatchService(BatchApiBatchRepository batchRepository, BatchApiRequestRepository requestRepository,
			BatchApiProvider batchApiProvider, LockService lockService, ApplicationContext applicationContext,
			PlatformTransactionManager transactionManager) {
		this.batchRepository = batchRepository;
		this.requestRepository = requestRepository;
		this.batchApiProvider = batchApiProvider;
		this.lockService = lockService;
		this.applicationContext = applicationContext;
		this.transactionTemplate = new TransactionTemplate(transactionManager);
	}

	public BatchApiBatch findBatch(String batchId) {
		return batchRepository.findByBatchId(batchId);
	}

	/**
	 * The requests of the batch in id order. Consume and close the stream inside a transaction.
	 */
	public Stream<BatchApiRequest> findRequests(BatchApiBatch batch) {
		return requestRepository.findByBatch(batch);
	}

	/**
	 * Stores a submitted batch with one request per item, named by the item's key.
	 */
	@Transactional
	public BatchApiBatch saveBatch(BatchRequest request, BatchStatus status) {
		BatchApiBatch batch = new BatchApiBatch(status.batchId(), request.getModel(), request.getHandler().getName());
		batch.addRequests(request.getItems().stream()
				.map(item -> new BatchApiRequest(item.getKey(), item.getMetadata()))
				.toList());
		return batchRepository.save(batch);
	}

	@Scheduled(fixedDelay = 1, initialDelay = 1, timeUnit = TimeUnit.MINUTES)
	public void pollBatches() {
		try (LockService.Lock _ = lockService.takeLock(POLL_LOCK_NAME, POLL_LOCK_VALIDITY, Duration.ZERO)) {
			for (BatchApiBatch batch : batchRepository.findByStatus(Status.PROCESSING)) {
				// The calls made for a batch join the message chain of the action that submitted it.
				try (MessageChain _ = MessageChainUtils.startMessageChain(batch.getMessageChainId())) {
					pollBatch(batch);
				} catch (RuntimeException e) {
					// The batch stays PROCESSING and is polled again next time.
					LOG.error("Polling batch {} failed", batch.getBatchId(), e);
				}
			}
		} catch (LockException e) {
			LOG.debug("Batches are polled by another instance");
		}
	}

	private void pollBatch(BatchApiBatch batch) {
		Optional<String> provider = batch.getModel().provider();
		BatchStatus status = batchApiProvider.getStatus(batch.getBatchId(), provider);
		switch (status.status()) {
		case PROCESSING -> LOG.debug("Batch {} is still processing", batch.getBatchId());
		case COMPLETED -> completeBatch(batch, provider);
		case FAILED -> {
			LOG.warn("Batch {} failed: {}", batch.getBatchId(), status.error());
			batch.setStatus(Status.FAILED);
			batchRepository.save(batch);
		}
		}
	}

	/**
	 * Without its handler the batch stays PROCESSING and is tried again on the next poll. Once the
	 * handler has had the responses the batch counts as completed: a failing handler or cleanup is
	 * logged and the batch is not handled again.
	 */
	private void completeBatch(BatchApiBatch batch, Optional<String> provider) {
		AbstractBatchApiCompletionHandler handler = applicationContext.getBean(
				ClassUtils.resolveClassName(batch.getHandler(), getClass().getClassLoader())
						.asSubclass(AbstractBatchApiCompletionHandler.class));
		storeResponses(batch, provider);

		LOG.info("Batch {} completed, handing it to {}", batch.getBatchId(), batch.getHandler());
		try {
			transactionTemplate.executeWithoutResult(_ -> handler.handle(batch));
		} catch (RuntimeException e) {
			LOG.error("Handling batch {} with {} failed", batch.getBatchId(), batch.getHandler(), e);
		}
		batch.setStatus(Status.COMPLETED);
		batchRepository.save(batch);

		try {
			batchApiProvider.cleanup(batch.getBatchId(), provider);
		} catch (RuntimeException e) {
			LOG.error("Cleaning up batch {} failed", batch.getBatchId(), e);
		}
	}

	private void storeResponses(BatchApiBatch batch, Optional<String> provider) {
		transactionTemplate.executeWithoutResult(_ -> {
			try (Stream<Map.Entry<String, String>> responses = batchApiProvider.fetchResponses(batch.getBatchId(), provider)) {
				responses.forEach(response -> {
					BatchApiRequest request = requestRepository.findByBatchAndRequestKey(batch, response.getKey());
					if (request == null) {
						LOG.warn("Batch {} returned a response for an unknown request {}", batch.getBatchId(), response.getKey());
						return;
					}
					request.setResponse(response.getValue());
					requestRepository.save(request);
				});
			}
		});
	}
}
