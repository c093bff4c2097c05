/*
 * JPA entity for one row of token_usage: the token count for one modality, direction and token
 * type within a TokenLogRequest. Rows are built with the public constructors and then handed to
 * TokenLogRequest. It sets the back-reference through the package-private setRequest, and its
 * cascade persists them together with the request.
 */
package fi.valnotia.ai.spring.log.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.List;

@Entity(name = "TokenLog")
@Table(name = "token_usage")
public class TokenLog {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	/**
	 * Every row must belong to a request; LAZY means the request is loaded only when it is first
	 * accessed.
	 */
	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@JoinColumn(name = "request_id", nullable = false)
	private TokenLogRequest request;

	@Column(name = "modality", nullable = false, length = 16)
	@Enumerated(EnumType.STRING)
	private Modality modality;

	/**
	 * The enum is stored by name, and the column allows 8 characters, so a new constant must fit;
	 * RESPONSE already uses all 8.
	 */
	@Column(name = "direction", nullable = false, length = 8)
	@Enumerated(EnumType.STRING)
	private Direction direction;

	@Column(name = "token_type", nullable = false, length = 16)
	@Enumerated(EnumType.STRING)
	private TokenType tokenType;

	@Column(name = "token_type_detail", nullable = true, length = 128)
	private String tokenTypeDetail;

	@Column(name = "token_count", nullable = false)
	private int tokenCount;

	/**
	 * No-argument constructor required by JPA to create instances when loading rows.
	 */
	@SuppressWarnings("unused")
	TokenLog() {
		super();
	}

	public TokenLog(Modality modality, Direction direction, TokenType tokenType, int tokenCount) {
		// Same as the full constructor with no token type detail.
		this(modality, direction, tokenType, null, tokenCount);
	}

	public TokenLog(Modality modality, Direction direction, TokenType tokenType, String tokenTypeDetail, int tokenCount) {
		super();
		this.modality = modality;
		this.direction = direction;
		this.tokenType = tokenType;
		this.tokenTypeDetail = tokenTypeDetail;
		this.tokenCount = tokenCount;
	}

	/**
	 * Boxes the primitive id, so it returns 0 rather than null before the row is stored.
	 */
	public Long getId() {
		return id;
	}

	public TokenLogRequest getRequest() {
		return request;
	}

	void setRequest(TokenLogRequest request) {
		this.request = request;
	}

	public Modality getModality() {
		return modality;
	}

	public Direction getDirection() {
		return direction;
	}

	public TokenType getTokenType() {
		return tokenType;
	}

	public String getTokenTypeDetail() {
		return tokenTypeDetail;
	}

	public int getTokenCount() {
		return tokenCount;
	}

	/**
	 * Delegates to the owning request, so it needs a request to have been set.
	 */
	public List<TokenLogMetadata> getMetadata() {
		return request.getMetadata();
	}

	@Override
	public String toString() {
		return "TokenLog [id=" + id + ", modality=" + modality + ", direction=" + direction + ", tokenType=" + tokenType + ", tokenTypeDetail=" + tokenTypeDetail + ", tokenCount=" + tokenCount + "]";
	}
}
