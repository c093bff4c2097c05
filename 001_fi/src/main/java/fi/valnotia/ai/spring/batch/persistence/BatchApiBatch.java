/*
 * Persists one submitted batch job as a JPA entity together with its per-item BatchApiRequest
 * rows. The batch row owns its requests through a cascading, orphan-removing one-to-many, while
 * each request row holds the foreign key, so addRequests sets both sides. The chosen model is
 * flattened into name and provider columns and rebuilt on read, and metadata is kept as bytes
 * written by BatchRequest.serialize.
 */
package fi.valnotia.ai.spring.batch.persistence;

import fi.valnotia.ai.spring.batch.BatchRequest;
import fi.valnotia.ai.spring.batch.BatchStatus;
import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.basics.spring.util.MessageChainUtils;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

@Entity
@Table(name = "batch_api_batch")
public class BatchApiBatch {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	
	@Column(name = "batch_id")
	private String batchId;

	@Column(name = "model")
	private String model;

	@Column(name = "provider")
	private String provider;
	
	@Column(nullable = false)
	private String handler;
	
	@Column(name = "status")
	@Enumerated(EnumType.STRING)
	private BatchStatus.Status status;

	/**
	 * Set at construction and excluded from SQL updates, so later saves never change it; updatedAt
	 * only moves in setStatus.
	 */
	@Column(name = "created_at", nullable = false, updatable = false)
	private OffsetDateTime createdAt = OffsetDateTime.now();

	@Column(name = "updated_at", nullable = false)
	private OffsetDateTime updatedAt = OffsetDateTime.now();
	
	@Column(name = "message_chain_id")
	private Long messageChainId;
	
	@Column(name = "metadata")
	private byte[] metadata;
	
	/**
	 * Saving or deleting the batch cascades to its requests, and a request dropped from this list
	 * is deleted; when one batch's requests are initialized, the requests of every batch loaded by
	 * the same query are fetched with them.
	 */
	@OneToMany(mappedBy = "batch", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
	@OrderBy("id")
	@Fetch(FetchMode.SUBSELECT)
	private List<BatchApiRequest> requests = new ArrayList<>();
	
	public BatchApiBatch() {
	}
	
	public BatchApiBatch(String batchId, Model<ChatApi> model, String handler) {
		this.batchId = batchId;
		this.model = model.name();
		// An empty provider is stored as null, and getModel then passes that null back into the
		// Model constructor.
		this.provider = model.provider().orElse(null);
		this.handler = handler;
		this.status = BatchStatus.Status.PROCESSING;
		// Links the batch to the message chain current at construction time, as reported by
		// MessageChainUtils.
		this.messageChainId = MessageChainUtils.getMessageChainId();
	}

	public Long getId() {
		return id;
	}

	public String getBatchId() {
		return batchId;
	}

	public Model<ChatApi> getModel() {
		return new Model<>(model, provider);
	}

	public String getHandler() {
		return handler;
	}

	public BatchStatus.Status getStatus() {
		return status;
	}
	
	public void setStatus(BatchStatus.Status status) {
		this.status = status;
		updatedAt = OffsetDateTime.now();
	}

	public OffsetDateTime getCreatedAt() {
		return createdAt;
	}

	public OffsetDateTime getUpdatedAt() {
		return updatedAt;
	}

	public Long getMessageChainId() {
		return messageChainId;
	}
	
	public <T> T getMetadata(Class<T> valueType) {
		return BatchRequest.deserialize(metadata, valueType);
	}
	
	public void setMetadata(Object metadata) {
		this.metadata = BatchRequest.serialize(metadata);
	}
	
	public List<BatchApiRequest> getRequests() {
		return Collections.unmodifiableList(requests);
	}
	
	public void addRequests(List<BatchApiRequest> requests) {
		for(var request : requests) {
			// Request rows own the batch_id column, so without this back-reference cascading would
			// insert them with no batch link.
			request.setBatch(this);
			this.requests.add(request);
		}
	}
	
	public void addRequest(BatchApiRequest request) {
		addRequests(Collections.singletonList(request));
	}
	
	@Override
	public String toString() {
		// Concatenates the requests list, which initializes the lazy collection.
		return "BatchApiBatch [id=" + id + ", batchId=" + batchId + ", model=" + model + ", provider=" + provider
				+ ", handler=" + handler + ", status=" + status + ", createdAt=" + createdAt + ", updatedAt=" + updatedAt
				+ ", requests=" + requests + "]";
	}

}
