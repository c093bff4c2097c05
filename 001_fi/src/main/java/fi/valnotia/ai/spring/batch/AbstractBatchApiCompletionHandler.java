package fi.valnotia.ai.spring.batch;

import fi.valnotia.ai.spring.batch.persistence.BatchApiBatch;
import fi.valnotia.ai.spring.batch.persistence.BatchApiRequest;
import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.model.Model;

import java.io.IOException;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;

/**
 * Receives the stored responses of a completed batch. {@link BatchService} finds the handler bean
 * by the class named on the batch and calls {@link #handle(BatchApiBatch)} inside a transaction.
 */
public abstract class AbstractBatchApiCompletionHandler {

	protected final Logger LOG = LoggerFactory.getLogger(getClass());

	private final BatchApiProvider batchApiProvider;
	private final BatchService batchService;

	protected AbstractBatchApiCompletionHandler(BatchApiProvider batchApiProvider, BatchService batchService) {
		this.batchApiProvider = batchApiProvider;
		this.batchService = batchService;
	}

	/**
	 * Streams the batch's requests, in id order, to {@link #handleBatch(Stream)}. The stream reads
	 * from the database and must be consumed within the caller's transaction.
	 */
	public void handle(BatchApiBatch batch) {
		Model<ChatApi> model = batch.getModel();
		try (Stream<BatchApiRequest> requests = batchService.findRequests(batch)) {
			handleBatch(requests.map(r -> new BatchItemResponse(r, model)));
		}
	}

	protected abstract void handleBatch(Stream<BatchItemResponse> responseStream);

	/**
	 * One item of the batch: its key, its metadata as given when it was added, and the provider's
	 * response parsed into a chat response. An item the provider returned no result for has no
	 * response and is not a success.
	 */
	public class BatchItemResponse {

		private final BatchApiRequest request;
		private final Model<ChatApi> model;
		private Optional<ChatResponse> chatResponse;

		private BatchItemResponse(BatchApiRequest request, Model<ChatApi> model) {
			this.request = request;
			this.model = model;
		}

		public String requestKey() {
			return request.getRequestKey();
		}

		public boolean isSuccess() {
			return chatResponse().map(ChatResponse::isSuccess).orElse(false);
		}

		/**
		 * Parsed once; a response that does not parse is logged and reads as empty.
		 */
		public Optional<ChatResponse> chatResponse() {
			if (chatResponse == null) {
				String response = request.getResponse();
				try {
					chatResponse = response == null ? Optional.empty() : Optional.of(batchApiProvider.parseResponse(response, model));
				} catch (RuntimeException e) {
					LOG.warn("Failed to parse batch response for requestKey={}", requestKey(), e);
					chatResponse = Optional.empty();
				}
			}
			return chatResponse;
		}

		public <T> T getMetadata(Class<T> valueType) throws IOException {
			try {
				return BatchRequest.deserialize(request.getMetadata(), valueType);
			} catch (JacksonException e) {
				throw new IOException("Failed to read metadata of batch item " + requestKey(), e);
			}
		}
	}
}
