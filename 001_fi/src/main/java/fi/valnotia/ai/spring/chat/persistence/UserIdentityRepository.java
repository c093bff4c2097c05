/*
 * Finds user identities by one metadata key/value pair. The typed overloads use a Property for the
 * key name and the stored string form of the value. Each method runs in a new transaction,
 * suspending any transaction the caller has open.
 */
package fi.valnotia.ai.spring.chat.persistence;

import fi.valnotia.ai.spring.chat.persistence.entity.UserIdentity;
import fi.valnotia.ai.spring.property.Property;
import fi.valnotia.utils.collection.CollectionUtils;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional(propagation = Propagation.REQUIRES_NEW)
public interface UserIdentityRepository extends JpaRepository<UserIdentity, Long> {

    /**
     * An identity matches when one of its metadata rows has both this key and this value.
     */
    @Query("SELECT u FROM UserIdentity u JOIN u.metadata m WHERE m.key = :key AND m.value = :value")
    List<UserIdentity> findAllByMetadata(@Param("key") String key, @Param("value") String value);

    /**
     * The key is property.name() and the value is property.toString(value), the same form
     * UserIdentity.setMetadata stores.
     */
    default <T> List<UserIdentity> findAllByMetadataProperty(Property<T> property, T value) {
        return findAllByMetadata(property.name(), property.toString(value));
    }

    /**
     * Throws IllegalStateException when two or more identities match. Otherwise the result comes
     * from CollectionUtils.first on a list of at most one element.
     */
    default <T> Optional<UserIdentity> findByMetadataProperty(Property<T> property, T value) {
        List<UserIdentity> results = findAllByMetadataProperty(property, value);
        if (results.size() > 1) {
            throw new IllegalStateException("Found more than one matching user identity");
        }
        return CollectionUtils.first(results);
    }
}
