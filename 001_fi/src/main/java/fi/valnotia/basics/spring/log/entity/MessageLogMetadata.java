/*
 * JPA entity for one metadata entry owned by a MessageLog, created through MessageLog.addMetadata.
 * Its constructor is package-private to the entity package.
 */
package fi.valnotia.basics.spring.log.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * One key/value of a message log's metadata.
 */
@Entity
@Table(name = "message_log_metadata", indexes = @Index(name = "message_log_metadata_log_idx", columnList = "message_log_id"))
public class MessageLogMetadata {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Lazy, non-null owner; the index on message_log_id serves loading all entries of one log.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "message_log_id", nullable = false)
    private MessageLog messageLog;

    @Column(name = "key")
    private String key;

    /**
     * Mapped as a long character type, unlike the key.
     */
    @JdbcTypeCode(SqlTypes.LONG32VARCHAR)
    @Column(name = "value")
    private String value;

    protected MessageLogMetadata() {
    }

    /**
     * No null checks; key and value are stored as given.
     */
    MessageLogMetadata(MessageLog messageLog, String key, String value) {
        this.messageLog = messageLog;
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
