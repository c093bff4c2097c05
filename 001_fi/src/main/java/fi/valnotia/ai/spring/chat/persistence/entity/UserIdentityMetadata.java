/*
 * JPA entity for one row of user_identity_metadata: a database-generated id, a creation time
 * stamped when the public constructor runs, a key, a value and a lazily loaded link to the owning
 * UserIdentity through the user_identity_id column. The public constructor fills every field but
 * the id, while JPA uses the empty one when loading rows; after construction only the value can be
 * changed.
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

/**
 * One key/value pair owned by a UserIdentity. Entries are created through
 * UserIdentity.setMetadata.
 */
@Entity
@Table(name = "user_identity_metadata")
public class UserIdentityMetadata {

    /**
     * Assigned by the database on insert; as a primitive long it reads 0 until the entity is
     * saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @Column(name = "creation_time")
    private OffsetDateTime creationTime;

    @Column(name = "key")
    private String key;

    @Column(name = "value")
    private String value;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_identity_id")
    private UserIdentity userIdentity;

    /**
     * No-argument constructor for JPA.
     */
    public UserIdentityMetadata() {
    }

    public UserIdentityMetadata(String key, String value, UserIdentity userIdentity) {
        // Only the owner is checked; a null key or value is stored as given.
        Objects.requireNonNull(userIdentity, "User identity cannot be null");
        this.creationTime = OffsetDateTime.now();
        this.key = key;
        this.value = value;
        this.userIdentity = userIdentity;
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
        // Leaves out userIdentity, so printing never touches the lazy association.
        return "UserIdentityMetadata [id=" + id + ", creationTime=" + creationTime + ", key=" + key + ", value=" + value + "]";
    }
}
