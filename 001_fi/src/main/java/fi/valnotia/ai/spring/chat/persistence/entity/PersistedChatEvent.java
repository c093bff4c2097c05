/*
 * Converts between a ChatEventWrapper and its stored row. The constructor serializes the event
 * with Json.JSON_MAPPER, copies the JSON "type" property into a column and gzips the JSON.
 * toEventWrapper reverses these steps and takes the chat id and turn id from the owning ChatTurn.
 * That link is set afterwards by ChatTurn's constructor through setChatTurn, so toEventWrapper
 * needs it in place before it runs.
 */
package fi.valnotia.ai.spring.chat.persistence.entity;

import fi.valnotia.ai.spring.chat.event.ChatEvent;
import fi.valnotia.ai.spring.chat.event.ChatEventWrapper;
import fi.valnotia.ai.spring.util.Json;
import fi.valnotia.utils.GzipUtils;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Objects;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

import tools.jackson.core.JacksonException;

/**
 * Simple storage unit for an event in a chat.
 *
 * The event is serialized as JSON and gzipped to a byte array.
 *
 * Query or navigate all events by relying on {@link Chat#getChatTurns()}, which is in
 * creation order.
 *
 * For example,
 *   var events = chat.getChatTurns().stream()
 *       .map(ChatTurn::getEvents)
 *       .flatMap(List::stream)
 *       .toList();
 */
@Entity
@Table(name = "chat_event")
public class PersistedChatEvent {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;
    
    /**
     * Set through setChatTurn. The database deletes the row along with its turn.
     */
    @ManyToOne
    @JoinColumn(name = "chat_turn_id")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private ChatTurn chatTurn;

    @Column(name = "creation_time")
    private OffsetDateTime creationTime;

    /**
     * Copied from the event JSON's "type" property, so it can be read without unzipping the event.
     */
    @Column(name = "type")
    private String type;
    
    @Column(name = "target_id")
    private String targetId;
    
    /**
     * Holds the event's JSON as UTF-8, gzipped.
     */
    @Column(name = "event")
    private byte[] event;
    
    public PersistedChatEvent() {
    }

    /**
     * Jackson failures are rethrown as IllegalArgumentException. If the JSON has no "type"
     * property, get returns null and the asString call throws NullPointerException.
     */
    public PersistedChatEvent(ChatEventWrapper eventWrapper) {
        Objects.requireNonNull(eventWrapper, "eventWrapper is required");
        creationTime = eventWrapper.timestamp();
        targetId = eventWrapper.targetId();
        try {
            // The JSON is produced once and used both to read the type and to produce the stored
            // bytes.
            var json = Json.JSON_MAPPER.writeValueAsString(eventWrapper.event());
            type = Json.JSON_MAPPER.readTree(json).get("type").asString();
            event = GzipUtils.zip(json, StandardCharsets.UTF_8);
        } catch (JacksonException e) {
            throw new IllegalArgumentException("Failed serializing event", e);
        }
    }

    public OffsetDateTime getCreationTime() {
        return creationTime;
    }

    public String getType() {
        return type;
    }

    public String getTargetId() {
        return targetId;
    }

    void setChatTurn(ChatTurn chatTurn) {
        this.chatTurn = chatTurn;
    }
    
    /**
     * The timestamp and target id come from this row; the chat id and turn id come from chatTurn,
     * which must be set. A Jackson failure is rethrown with the stored type in the message.
     */
    public ChatEventWrapper toEventWrapper() {
        var json = GzipUtils.unzip(event, StandardCharsets.UTF_8);
        try {
            var chatEvent = Json.JSON_MAPPER.readValue(json, ChatEvent.class);
            return new ChatEventWrapper(creationTime, chatTurn.getChatId(), chatTurn.getTurnId(), targetId, chatEvent);
        } catch (JacksonException e) {
            throw new IllegalArgumentException("Failed deserializing event type " + type, e);
        }
    }

    @Override
    public String toString() {
        return "PersistedChatEvent [id=" + id + ", creationTime=" + creationTime + ", type=" + type + ", targetId=" + targetId + "]";
    }
}
