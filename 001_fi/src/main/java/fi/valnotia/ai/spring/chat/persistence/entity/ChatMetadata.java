/*
 * JPA entity for one key/value pair attached to a chat, with the time the row was created. The
 * value is stored in a text column and is the only field that changes after construction, through
 * setValue during updates by Chat.setMetadata and ChatMetadataRepository.upsert. The database
 * deletes the row along with its chat through ON DELETE CASCADE.
 */
package fi.valnotia.ai.spring.chat.persistence.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.Objects;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

@Entity
@Table(name = "chat_metadata")
public class ChatMetadata {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @Column(name = "creation_time")
    private OffsetDateTime creationTime;

    /**
     * Chat and ChatMetadataRepository look rows up by this key. Nothing in this class enforces one
     * row per key; the callers' update-or-add logic does.
     */
    @Column(name = "key")
    private String key;

    @Column(name = "value", columnDefinition = "text")
    private String value;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "chat_id")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private Chat chat;

    /**
     * Used by JPA. It leaves all fields unset.
     */
    public ChatMetadata() {
    }

    /**
     * Throws NullPointerException without a chat. Key and value are stored as given, and
     * creationTime is set to now.
     */
    public ChatMetadata(String key, String value, Chat chat) {
        Objects.requireNonNull(chat, "Chat cannot be null");
        this.creationTime = OffsetDateTime.now();
        this.key = key;
        this.value = value;
        this.chat = chat;
    }

    public long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public OffsetDateTime getCreationTime() {
        return creationTime;
    }

    @Override
    public String toString() {
        // Shows the chat's numeric id instead of the whole chat.
        return "ChatMetadata [id=" + id + ", creationTime=" + creationTime + ", key=" + key + ", value=" + value + ", chat=" + chat.getId() + "]";
    }
}
