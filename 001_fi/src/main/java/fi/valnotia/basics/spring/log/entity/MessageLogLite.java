/*
 * Read-only JPA mapping of message_log without URI and bodies, so listings load only the small
 * columns; @Immutable keeps Hibernate from writing changes back.
 */
package fi.valnotia.basics.spring.log.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.Immutable;

/**
 * A read-only view of {@link MessageLog} rows without the bodies, for listing many of them.
 */
@Entity
@Immutable
@Table(name = "message_log")
public class MessageLogLite {

    /**
     * No generated value, since ids come from rows stored through MessageLog.
     */
    @Id
    private Long id;

    @Column(name = "message_type")
    private String messageType;

    @Column(name = "message_chain_id")
    private long messageChainId;

    @Column(name = "start_time")
    private OffsetDateTime startTime;

    @Column(name = "status_code")
    private Integer statusCode;

    @Column(name = "responding_system")
    private String respondingSystem;

    /**
     * Joined by message_log_id without writes from this side; eager loading with batch size 100
     * fetches the metadata of up to 100 logs per query.
     */
    @OneToMany(fetch = FetchType.EAGER)
    @JoinColumn(name = "message_log_id", insertable = false, updatable = false)
    @BatchSize(size = 100)
    private List<MessageLogMetadata> metadata;

    protected MessageLogLite() {
    }

    public Long getId() {
        return id;
    }

    public String getMessageType() {
        return messageType;
    }

    public long getMessageChainId() {
        return messageChainId;
    }

    public OffsetDateTime getStartTime() {
        return startTime;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public String getRespondingSystem() {
        return respondingSystem;
    }

    /**
     * The metadata by key.
     */
    public Map<String, String> getMetadata() {
        // Builds a new map on each call, in the order of the loaded list; for a repeated key the
        // later row wins.
        Map<String, String> values = new LinkedHashMap<>();
        metadata.forEach(m -> values.put(m.getKey(), m.getValue()));
        return values;
    }
}
