package fi.valnotia.ai.spring.batch;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.util.Json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/**
 * Prompts collected for one batch job of one model. {@link #submit()} sends them to the provider
 * and stores the batch, so that {@link BatchService} can follow it and hand its results to the
 * handler.
 */
public class BatchRequest {

	private final Class<? extends AbstractBatchApiCompletionHandler> handler;
	private final BatchService batchService;
	private final BatchApiProvider batchApiProvider;
	private final Model<ChatApi> model;
	private final List<BatchItem> items = new ArrayList<>();

	public BatchRequest(Class<? extends AbstractBatchApiCompletionHandler> handler, BatchService batchService,
			BatchApiProvider batchApiProvider, Model<ChatApi> model) {
		this.handler = handler;
		this.batchService = batchService;
		this.batchApiProvider = batchApiProvider;
		this.model = model;
	}

	public Class<? extends AbstractBatchApiCompletionHandler> getHandler() {
		return handler;
	}

	public Model<ChatApi> getModel() {
		return model;
	}

	public List<BatchItem> getItems() {
		return Collections.unmodifiableList(items);
	}

	public void add(BatchItem item) {
		items.add(item);
	}

	public int size() {
		return items.size();
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	/**
	 * Submits the items to the provider, then stores the batch with one request row per item.
	 */
	public BatchStatus submit() {
		BatchStatus status = batchApiProvider.submit(this);
		batchService.saveBatch(this, status);
		return status;
	}

	/**
	 * Metadata is stored as JSON. Null stays null.
	 */
	public static byte[] serialize(Object value) {
		return value == null ? null : Json.JSON_MAPPER.writeValueAsBytes(value);
	}

	public static <T> T deserialize(byte[] data, Class<T> valueType) {
		return data == null ? null : Json.JSON_MAPPER.readValue(data, valueType);
	}

	/**
	 * One prompt of a batch. The prompt is built when the batch is written, not when the item is
	 * added; the key matches the result back to the item.
	 */
	public static class BatchItem {

		private final Supplier<ChatPrompt> promptSupplier;
		private final String key;
		private final byte[] metadata;

		private BatchItem(Supplier<ChatPrompt> promptSupplier, String key, byte[] metadata) {
			this.promptSupplier = promptSupplier;
			this.key = key;
			this.metadata = metadata;
		}

		public static Builder builder(Supplier<ChatPrompt> promptSupplier) {
			return new Builder(promptSupplier);
		}

		public String getKey() {
			return key;
		}

		public ChatPrompt getPrompt() {
			return promptSupplier.get();
		}

		public byte[] getMetadata() {
			return metadata;
		}

		public static class Builder {

			private final Supplier<ChatPrompt> promptSupplier;
			private String key;
			private byte[] metadata;

			private Builder(Supplier<ChatPrompt> promptSupplier) {
				this.promptSupplier = promptSupplier;
			}

			public Builder withKey(String key) {
				this.key = key;
				return this;
			}

			public Builder withMetadata(Object metadata) {
				this.metadata = serialize(metadata);
				return this;
			}

			public BatchItem build() {
				return new BatchItem(promptSupplier, key, metadata);
			}
		}
	}
}
