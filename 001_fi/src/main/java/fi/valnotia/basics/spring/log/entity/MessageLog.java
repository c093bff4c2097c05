/*
 * JPA entity for one logged exchange, built with type, chain id, start time, URI and responding
 * system. It then gets a status code, gzipped bodies and metadata, and saving it cascades to its
 * metadata rows. The same table is read without URI and bodies through MessageLogLite.
 */
package fi.valnotia.basics.spring.log.entity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One logged HTTP exchange (incoming or outgoing). The bodies are stored gzipped.
 */
@Entity
@Table(name = "message_log", indexes = @Index(name = "message_log_message_type_idx", columnList = "message_type"))
public class MessageLog {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "message_type")
    private String messageType;

    /**
     * A primitive long set by the constructor, so it is never null in Java.
     */
    @Column(name = "message_chain_id")
    private long messageChainId;

    @Column(name = "start_time")
    private OffsetDateTime startTime;

    /**
     * The column holds at most 2048 characters of URI.
     */
    @Column(name = "uri", length = 2048)
    private String uri;

    /**
     * Boxed so it can stay null, e.g. when no response status was recorded.
     */
    @Column(name = "status_code")
    private Integer statusCode;

    @Column(name = "responding_system")
    private String respondingSystem;

    @Column(name = "request_message")
    private byte[] requestMessage;

    @Column(name = "response_message")
    private byte[] responseMessage;

    /**
     * Metadata rows are saved with the log through the cascade and loaded together with it; each
     * row points back through its messageLog field.
     */
    @OneToMany(mappedBy = "messageLog", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    private List<MessageLogMetadata> metadata = new ArrayList<>();

    protected MessageLog() {
    }

    /**
     * Id, status code and bodies start null and metadata starts empty; MessageLogService sets them
     * before the save.
     */
    public MessageLog(String messageType, long messageChainId, OffsetDateTime startTime, String uri, String respondingSystem) {
        this.messageType = messageType;
        this.messageChainId = messageChainId;
        this.startTime = startTime;
        this.uri = uri;
        this.respondingSystem = respondingSystem;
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

    public String getUri() {
        return uri;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public String getRespondingSystem() {
        return respondingSystem;
    }

    /**
     * Gzipped request body, or null when it was not logged.
     */
    public byte[] getRequestMessage() {
        return requestMessage;
    }

    /**
     * Gzipped response body, or null when it was not logged.
     */
    public byte[] getResponseMessage() {
        return responseMessage;
    }

    /**
     * Returns the list itself, not a copy.
     */
    public List<MessageLogMetadata> getMetadata() {
        return metadata;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    public void setRequestMessage(byte[] requestMessage) {
        this.requestMessage = requestMessage;
    }

    public void setResponseMessage(byte[] responseMessage) {
        this.responseMessage = responseMessage;
    }

    /**
     * Adds one row per entry in the map's iteration order; existing rows are never replaced, so
     * two calls with the same key store two rows.
     */
    public void addMetadata(Map<String, String> values) {
        values.forEach((key, value) -> metadata.add(new MessageLogMetadata(this, key, value)));
    }
}
