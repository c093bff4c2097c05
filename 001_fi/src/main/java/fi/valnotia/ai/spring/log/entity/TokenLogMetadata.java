/*
 * Persistent key/value row tied to one TokenLogRequest through a required many-to-one link on
 * request_id. The public constructor leaves that link unset, so setTokenLogRequest must be called
 * before the row is saved, or the not-null request_id column rejects it.
 */
package fi.valnotia.ai.spring.log.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * One key/value pair describing a TokenLogRequest, e.g. the tool or chat it was made for.
 */
@Entity(name = "TokenLogMetadata")
@Table(name = "token_usage_metadata")
public class TokenLogMetadata {

	/**
	 * The id is a primitive long, so getId returns 0, not null, until the row has been saved.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	/**
	 * Lazy fetch: the request is loaded only when this field is first used, which needs an open
	 * persistence context.
	 */
	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@JoinColumn(name = "request_id", nullable = false)
	private TokenLogRequest tokenLogRequest;

	@Column(name = "key", nullable = false)
	private String key;

	@Column(name = "value")
	private String value;

	@SuppressWarnings("unused")
	TokenLogMetadata() {
		super();
	}

	public TokenLogMetadata(String key, String value) {
		super();
		this.key = key;
		this.value = value;
	}

	public Long getId() {
		return id;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Called by TokenLogRequest.addMetadata, keeping both sides of the association in step.
	 */
	public void setTokenLogRequest(TokenLogRequest tokenLogRequest) {
		this.tokenLogRequest = tokenLogRequest;
	}

	@Override
	public String toString() {
		return "TokenLogMetadata [id=" + id + ", key=" + key + ", value=" + value + "]";
	}
}
