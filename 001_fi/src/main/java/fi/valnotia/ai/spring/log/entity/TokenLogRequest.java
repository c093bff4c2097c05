/*
 * JPA entity for token_usage_request: groups the token counts of one model call with its message
 * chain id, model name, provider and key/value metadata. Constructors read the chain id from
 * MessageChainUtils and keep only positive counts. addTokenLog and addMetadata set each child's
 * back-reference, which the mappedBy cascades on both lists need so that children are stored with
 * their parent. getTotal sums counts under optional filters.
 */
package fi.valnotia.ai.spring.log.entity;

import fi.valnotia.ai.spring.Api;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.basics.spring.util.MessageChainUtils;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

@Entity(name = "TokenLogRequest")
@Table(name = "token_usage_request")
public class TokenLogRequest {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @Column(name = "timestamp", nullable = false)
    private OffsetDateTime timestamp = OffsetDateTime.now();

    @Column(name = "message_chain_id", nullable = false)
    private long messageChainId;

    @Column(name = "model_name", nullable = false, length = 256)
    private String modelName;

    @Column(name = "provider", length = 128)
    private String provider;

    /**
     * Cascade with orphan removal means a log removed from this list is deleted; logs are
     * join-fetched eagerly in id order.
     */
    @OneToMany(mappedBy = "request", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @OrderBy(value = "id")
    @Fetch(FetchMode.JOIN)
    private List<TokenLog> tokenLogs = new ArrayList<>();

    /**
     * Metadata is loaded eagerly through a separate subselect query rather than by widening the
     * join.
     */
    @OneToMany(mappedBy = "tokenLogRequest", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @OrderBy(value = "id")
    @Fetch(FetchMode.SUBSELECT)
    private List<TokenLogMetadata> metadata = new ArrayList<>();

    @SuppressWarnings("unused")
    TokenLogRequest() {
        super();
    }

    public TokenLogRequest(Model<?> model, List<TokenLog> tokenLogs) {
        super();
        // Read from the current context at construction time, so the request must be built on the
        // thread that carries the chain id.
        this.messageChainId = MessageChainUtils.getMessageChainId();
        this.modelName = model.name();
        // An empty provider becomes null, which the nullable provider column allows.
        this.provider = model.provider().orElse(null);

        for (TokenLog tl : tokenLogs) {
            // Zero or negative counts are skipped; for example, counts 5 and 0 leave one attached
            // log.
            if (tl.getTokenCount() <= 0) {
                continue;
            }
            addTokenLog(tl);
        }
    }

    public TokenLogRequest(Model<?> model, int inputTokens, int outputTokens) {
        // Starts with no logs and then adds at most two TEXT BASIC entries; for example, input 10
        // and output 0 yields only a PROMPT log of 10.
        this(model, List.of());

        if (inputTokens > 0) {
            addTokenLog(new TokenLog(Modality.TEXT, Direction.PROMPT, TokenType.BASIC, inputTokens));
        }

        if (outputTokens > 0) {
            addTokenLog(new TokenLog(Modality.TEXT, Direction.RESPONSE, TokenType.BASIC, outputTokens));
        }
    }

    public Long getId() {
        return id;
    }

    public OffsetDateTime getTimestamp() {
        return timestamp;
    }

    public List<TokenLog> getTokenLogs() {
        return tokenLogs;
    }

    public List<TokenLogMetadata> getMetadata() {
        return metadata;
    }

    public long getMessageChainId() {
        return messageChainId;
    }

    public <T extends Api> Model<T> getModel() {
        // Builds a new Model from the stored name and provider on every call.
        return new Model<>(modelName, provider);
    }

    private void addTokenLog(TokenLog tokenLog) {
        tokenLogs.add(tokenLog);
        tokenLog.setRequest(this);
    }

    public void addMetadata(List<TokenLogMetadata> m) {
        // Appends without removing duplicate keys and takes ownership of each item by repointing
        // it to this request.
        for (TokenLogMetadata md : m) {
            md.setTokenLogRequest(this);
            metadata.add(md);
        }
    }

    /**
     * A null filter matches everything; for example, getTotal(TEXT, PROMPT, null) adds all text
     * prompt counts whatever their token type.
     */
    public int getTotal(Modality modality, Direction direction, TokenType tokenType) {
        return tokenLogs.stream()
                .filter(tl -> modality == null || tl.getModality() == modality)
                .filter(tl -> direction == null || tl.getDirection() == direction)
                .filter(tl -> tokenType == null || tl.getTokenType() == tokenType)
                .mapToInt(TokenLog::getTokenCount)
                .sum();
    }

    /**
     * Has no token logs, so TokenLogService.logTokenUsage ignores it until logs are added.
     */
    public static TokenLogRequest createEmpty(Model<?> model) {
        return new TokenLogRequest(model, List.of());
    }

    @Override
    public String toString() {
        return "TokenLogRequest [id=" + id + ", timestamp=" + timestamp + ", messageChainId=" + messageChainId + ", modelName=" + modelName + ", provider=" + provider + ", tokenLogs=" + tokenLogs + "]";
    }
}
