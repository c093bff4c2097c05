/*
 * JPA entity for a chat: a public UUID chat id, creation time, optional tool, owning user
 * identity, ordered turns and key/value metadata rows. Events are read back by walking turns in id
 * order and deserializing each PersistedChatEvent into a ChatEventWrapper. newTurn hands out a
 * builder, and the builder's finish attaches the new turn to this chat. setMetadata keeps at most
 * one row per key, and metadata is read either as a plain map or as typed values through Property.
 */
package fi.valnotia.ai.spring.chat.persistence.entity;

import fi.valnotia.ai.spring.chat.event.ChatEvent;
import fi.valnotia.ai.spring.chat.event.ChatEventWrapper;
import fi.valnotia.ai.spring.property.Property;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@Entity
@Table(name = "chat")
public class Chat {

    /**
     * Generated by the database, so it stays 0 until the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    /**
     * Public UUID string that identifies the chat outside the database, separate from the numeric
     * primary key.
     */
    @Column(name = "chat_id")
    private String chatId;

    @Column(name = "creation_time")
    private OffsetDateTime creationTime;

    @Column(name = "tool")
    private String tool;

    /**
     * Turns are kept in id order, and cascade and orphanRemoval save and delete them together with
     * the chat.
     */
    @OrderBy("id")
    @OneToMany(mappedBy = "chat", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
    private List<ChatTurn> chatTurns = new ArrayList<>();

    /**
     * Fetched eagerly, so the metadata rows are loaded along with the chat itself.
     */
    @OneToMany(mappedBy = "chat", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    private List<ChatMetadata> chatMetadata = new ArrayList<>();

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_identity_id", nullable = false)
    private UserIdentity userIdentity;
    
    /**
     * Used by JPA. It leaves chatId, creationTime and userIdentity null.
     */
    public Chat() {
    }

    /**
     * Throws NullPointerException without a user identity. The tool may be null, and a null map or
     * null values are skipped by setMetadata.
     */
    public Chat(UserIdentity userIdentity, String tool, Map<String, String> metadata) {
        Objects.requireNonNull(userIdentity, "User identity is required");
        this.userIdentity = userIdentity;
        this.chatId = UUID.randomUUID().toString();
        this.creationTime = OffsetDateTime.now();
        this.tool = tool;
        setMetadata(metadata);
    }

    public long getId() {
        return id;
    }

    public String getChatId() {
        return chatId;
    }

    public OffsetDateTime getCreationTime() {
        return creationTime;
    }

    public String getTool() {
        return tool;
    }

    public void setTool(String tool) {
        this.tool = tool;
    }

    public UserIdentity getUserIdentity() {
        return userIdentity;
    }

    public List<ChatTurn> getChatTurns() {
        return Collections.unmodifiableList(chatTurns);
    }

    /**
     * Called by ChatTurn's constructor so that the turn's link to its chat and this list stay in
     * step.
     */
    void addTurn(ChatTurn turn) {
        chatTurns.add(turn);
    }

    /**
     * Create copies of all persisted events by wrapping all turns and events.
     */
    public List<ChatEventWrapper> listEventWrappers() {
        return streamEventWrappers().toList();
    }
    
    public List<ChatEventWrapper> listEventWrappers(Predicate<ChatEventWrapper> predicate) {
        return streamEventWrappers().filter(predicate).toList();
    }

    /**
     * Flattens turns in id order and, within each turn, events by creation time and then id. Every
     * call unzips and deserializes every event again.
     */
    public Stream<ChatEventWrapper> streamEventWrappers() {
        return getChatTurns().stream()
            .map(ChatTurn::getEvents)
            .flatMap(List::stream)
            .map(PersistedChatEvent::toEventWrapper);
    }

    /**
     * Keeps events that are instances of type, subclasses included, in stream order.
     */
    public <T extends ChatEvent> List<T> listEvents(Class<T> type) {
        return streamEventWrappers()
            .map(ChatEventWrapper::event)
            .filter(type::isInstance)
            .map(type::cast)
            .toList();
    }

    /**
     * Iterating chatTurns initializes the lazy turn list, and calling getEvents touches each
     * turn's event list, so both are loaded before the builder is returned.
     */
    public ChatTurn.ChatTurnBuilder newTurn() {
        // Load the turns & events now
        for (var chatTurn : chatTurns) {
            chatTurn.getEvents();
        }
        return new ChatTurn.ChatTurnBuilder(this);
    }
    
    /**
     * Builds a new map on each call. Collectors.toMap would throw on a duplicate key, which
     * setMetadata avoids by updating existing rows.
     */
    public Map<String, String> getMetadata() {
        return Collections.unmodifiableMap(chatMetadata.stream().collect(Collectors.toMap(ChatMetadata::getKey, ChatMetadata::getValue)));
    }

    /**
     * Ignores a null map and passes each entry to the key/value overload.
     */
    public void setMetadata(Map<String, String> metadata) {
        if (metadata == null) {
            return;
        }
        metadata.forEach(this::setMetadata);
    }

    /**
     * A null value leaves any existing row unchanged. Otherwise the Property converts the value to
     * its stored string, under the property's name.
     */
    public <T> void setMetadata(Property<T> metadata, T value) {
        if (value == null) {
            return;
        }
        setMetadata(metadata.name(), metadata.toString(value));
    }

    /**
     * Throws NullPointerException for a null key and ignores a null value. An existing row with
     * the key is updated in place; otherwise a new row is added, so each key appears once.
     */
    private void setMetadata(String key, String value) {
        Objects.requireNonNull(key, "Metadata key is required");
        if (value == null) {
            return;
        }

        var chatMetadata = findMetadata(key).orElse(null);
        if (chatMetadata != null) {
            chatMetadata.setValue(value);
        } else {
            this.chatMetadata.add(new ChatMetadata(key, value, this));
        }
    }

    /**
     * Empty when no row has the key. Otherwise the stored string is converted back by
     * property.from.
     */
    public <T> Optional<T> getMetadata(Property<T> property) {
        return findMetadata(property.name()).map(ChatMetadata::getValue).map(property::from);
    }

    /**
     * Does a linear scan with exact, case-sensitive key comparison.
     */
    private Optional<ChatMetadata> findMetadata(String key) {
        return chatMetadata.stream().filter(p -> p.getKey().equals(key)).findFirst();
    }

    @Override
    public String toString() {
        // Shows only the user identity's id, or null when none is set.
        return "Chat [id=" + id + ", chatId=" + chatId + ", userIdentityId=" + (userIdentity == null ? null : userIdentity.getId()) + "]";
    }
}
