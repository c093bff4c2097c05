/*
 * Stores one item of a batch: its request key, optional raw metadata bytes and, once available,
 * the item's response, which is kept as gzip-compressed UTF-8 text. Each row points to its
 * BatchApiBatch through the lazily loaded batch_id foreign key.
 */
package fi.valnotia.ai.spring.batch.persistence;

import com.fasterxml.jackson.annotation.JsonIgnore;

import fi.valnotia.utils.GzipUtils;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.nio.charset.StandardCharsets;

@Entity
@Table(name = "batch_api_request")
public class BatchApiRequest {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	
	@Column(name = "request_key")
	private String requestKey;
	
	@Column(name = "response")
	private byte[] response;
	
	@Column(name = "metadata")
	private byte[] metadata;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "batch_id")
	private BatchApiBatch batch;
	
	public BatchApiRequest() {
	}
	
	public BatchApiRequest(String requestKey, byte[] metadata) {
		this.requestKey = requestKey;
		this.response = null;
		this.metadata = metadata;
	}

	public Long getId() {
		return id;
	}

	public String getRequestKey() {
		return requestKey;
	}

	/**
	 * Decompresses on read, so each call unzips the stored bytes again; null means no response has
	 * been stored yet.
	 */
	public String getResponse() {
		return response == null ? null : GzipUtils.unzip(response, StandardCharsets.UTF_8);
	}

	public void setResponse(String response) {
		// A null response clears the column instead of zipping.
		this.response = response == null ? null : GzipUtils.zip(response.getBytes(StandardCharsets.UTF_8));
	}

	public byte[] getMetadata() {
		return metadata == null ? null : metadata;
	}

	/**
	 * Excluded from JSON so serializing a request does not walk back into the batch and its
	 * request list.
	 */
	@JsonIgnore
	public BatchApiBatch getBatch() {
		return batch;
	}
	
	public void setBatch(BatchApiBatch batch) {
		this.batch = batch;
	}
	
	@Override
	public String toString() {
		return "BatchApiRequest [id=" + id + ", requestKey=" + requestKey + ", batch=" + batch.getBatchId() + "]";
	}
	
}
