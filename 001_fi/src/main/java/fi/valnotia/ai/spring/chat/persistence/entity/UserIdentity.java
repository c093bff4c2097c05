/*
 * JPA entity for a user identity with a creation time and lazily loaded key/value metadata rows
 * that are saved and removed together with it. setMetadata writes typed Property values as
 * strings, keeping one row per key, and getMetadata converts them back.
 */
package fi.valnotia.ai.spring.chat.persistence.entity;

import fi.valnotia.ai.spring.property.Property;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

@Entity
@Table(name = "user_identity")
public class UserIdentity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @Column(name = "creation_time", nullable = false)
    private OffsetDateTime creationTime;

    @OneToMany(mappedBy = "userIdentity", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
    private List<UserIdentityMetadata> metadata = new ArrayList<>();

    /**
     * Sets creationTime when the object is built, because the column does not accept null.
     */
    public UserIdentity() {
        creationTime = OffsetDateTime.now();
    }

    /**
     * Takes the id as given instead of a database-generated one. creationTime is still set to now.
     */
    public UserIdentity(long id) {
        this.id = id;
        creationTime = OffsetDateTime.now();
    }

    public long getId() {
        return id;
    }

    public OffsetDateTime getCreationTime() {
        return creationTime;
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

        var userIdentityMetadata = findMetadata(key).orElse(null);
        if (userIdentityMetadata != null) {
            userIdentityMetadata.setValue(value);
        } else {
            this.metadata.add(new UserIdentityMetadata(key, value, this));
        }
    }

    /**
     * Empty when no row has the key. Otherwise the stored string is converted back by
     * property.from.
     */
    public <T> Optional<T> getMetadata(Property<T> property) {
        return findMetadata(property.name()).map(UserIdentityMetadata::getValue).map(property::from);
    }

    /**
     * Does a linear scan with exact, case-sensitive key comparison.
     */
    private Optional<UserIdentityMetadata> findMetadata(String key) {
        return metadata.stream().filter(p -> p.getKey().equals(key)).findFirst();
    }

    @Override
    public String toString() {
        return "UserIdentity [id=" + id + "]";
    }
}
