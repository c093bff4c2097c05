/*
 * Persists cached embedding vectors, each keyed by model name and text hash, together with a
 * last-accessed timestamp. Methods run in a new transaction by default. The lookups and
 * updateTimestamp join the caller's transaction instead. persistChanges inserts only vectors that
 * no row holds yet and moves timestamps forward for the rest.
 */
package fi.valnotia.ai.spring.embedding;

import fi.valnotia.ai.spring.embedding.entity.EmbeddingVector;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional(propagation = Propagation.REQUIRES_NEW)
public interface EmbeddingVectorRepository extends JpaRepository<EmbeddingVector, Long> {

    /**
     * Uses REQUIRED, unlike the interface default, so the lookup joins any transaction the caller
     * already has.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    Optional<EmbeddingVector> findByModelAndHash(String model, String hash);

    @Transactional(propagation = Propagation.REQUIRED)
    @Query("SELECT e.id from EmbeddingVector e WHERE e.model = :model AND e.hash = :hash")
    Optional<Long> findIdByModelAndHash(String model, String hash);

    /**
     * Deletes every row whose last access is older than the cutoff, for all models.
     */
    @Modifying
    @Query("DELETE FROM EmbeddingVector e WHERE e.lastAccessed < :stalenessCutoff")
    void deleteStaleData(OffsetDateTime stalenessCutoff);

    @Modifying
    @Transactional(propagation = Propagation.REQUIRED)
    @Query("UPDATE EmbeddingVector e SET e.lastAccessed = :lastAccessed WHERE e.id = :id AND e.lastAccessed < :lastAccessed")
    void updateTimestamp(long id, OffsetDateTime lastAccessed);

    @Modifying
    default void persistChanges(Collection<EmbeddingVector> possiblyNewEntities, Collection<EmbeddingVector> entitiesToUpdate) {
        final var newEntities = new ArrayList<EmbeddingVector>(possiblyNewEntities.size());
        for (var entity: possiblyNewEntities) {
            // A row that already exists for this model and hash only has its timestamp bumped, so
            // a second insert of the same pair does not happen here.
            findIdByModelAndHash(entity.getModelName(), entity.getHash())
                .ifPresentOrElse(
                    id -> updateTimestamp(id, entity.getLastAccessed()),
                    () -> newEntities.add(entity));
        }
        saveAll(newEntities);
        for (var entity: entitiesToUpdate) {
            updateTimestamp(entity.getId(), entity.getLastAccessed());
        }
    }

}
