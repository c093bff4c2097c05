/*
 * Runs EmbeddingService and EmbeddingVectorRepository against the configured database in a JPA
 * slice. Embeddings are persisted per model and group label, read back as an EmbeddingCache that
 * reports changed texts, and searched for the closest vector. Each test instance builds a model
 * name with a random UUID, so rows from other tests or runs cannot match its queries. The first
 * two tests run inside the slice's test transaction, which is rolled back. The third opts out of
 * that transaction and deletes its own row.
 */
package fi.valnotia.ai.spring.embedding;

import static org.assertj.core.api.Assertions.assertThat;

import fi.valnotia.ai.spring.embedding.entity.Embedding;
import fi.valnotia.ai.spring.embedding.entity.EmbeddingVector;
import fi.valnotia.ai.spring.embedding.model.EmbeddingData;
import fi.valnotia.ai.spring.model.Model;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.data.jpa.test.autoconfigure.DataJpaTest;
import org.springframework.boot.jdbc.test.autoconfigure.AutoConfigureTestDatabase;
import org.springframework.boot.persistence.autoconfigure.EntityScan;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores embeddings on the test PostgreSQL through their repositories (a JPA slice with only the
 * embedding entities).
 */
@DataJpaTest
@AutoConfigureTestDatabase(replace = AutoConfigureTestDatabase.Replace.NONE)
class EmbeddingPersistenceTest {

    /**
     * The slice scans only the embedding entities and repositories. EmbeddingService is a plain
     * service that the JPA slice does not create, so it is imported here.
     */
    @SpringBootConfiguration
    @EntityScan(basePackageClasses = Embedding.class)
    @EnableJpaRepositories(basePackageClasses = EmbeddingRepository.class)
    @Import(EmbeddingService.class)
    static class Config {
    }

    @Autowired
    private EmbeddingService embeddingService;

    @Autowired
    private EmbeddingVectorRepository embeddingVectorRepository;

    /**
     * JUnit creates a new instance for each test method by default, so each test gets its own
     * model name and sees none of the other tests' embeddings.
     */
    private final Model<EmbeddingApi> model = new Model<>("test-embedding-" + UUID.randomUUID());

    /**
     * Derives the hash from the text with EmbeddingService.calculateHash, the same way the service
     * does, so the stored hash corresponds to the text given here.
     */
    private static EmbeddingData data(String id, String text, double... vector) {
        return new EmbeddingData(id, EmbeddingService.calculateHash(text), text, vector);
    }

    @Test
    void embeddingsAreStoredAndTheClosestFound() {
        // Two orthogonal unit vectors under the group "animals": d1 lies along the first axis and
        // d2 along the second.
        embeddingService.persistEmbeddings(List.of(data("d1", "cats purr", 1, 0, 0), data("d2", "dogs bark", 0, 1, 0)),
                Embedding.Source.OPEN_AI, model, "animals");

        EmbeddingCache cache = embeddingService.fetchEmbeddings(model, "animals");

        // d1 is read back with the text it was stored with, so it is unchanged. d2 is given "dogs
        // meow" instead of the stored "dogs bark", so it counts as changed.
        assertThat(cache.hasChanged("d1", "cats purr")).isFalse();
        assertThat(cache.hasChanged("d2", "dogs meow")).isTrue();
        assertThat(cache.getCreationTime("d1")).isPresent();
        // The query (0.9, 0.2, 0) is much closer to d1's (1, 0, 0) than to d2's (0, 1, 0). By dot
        // product that is 0.9 against 0.2. With a limit of 1, only "cats purr" comes back.
        assertThat(embeddingService.findClosestMatches(data("q", "kitten", 0.9, 0.2, 0), cache, 1))
                .extracting(Embedding::getData).containsExactly("cats purr");
    }

    @Test
    void aRepeatedIdentifierIsStoredOnceWithItsLastText() {
        // The same identifier appears twice in one call. The cache must afterwards treat the later
        // text, "cats meow", as the current one.
        embeddingService.persistEmbeddings(List.of(data("d1", "cats purr", 1, 0, 0), data("d1", "cats meow", 0, 1, 0)),
                Embedding.Source.OPEN_AI, model, "animals");

        assertThat(embeddingService.fetchEmbeddings(model, "animals").hasChanged("d1", "cats meow")).isFalse();
    }

    @Test
    @Transactional(propagation = Propagation.NOT_SUPPORTED) // the repository commits in its own transactions
    void vectorIsStoredOnceAndItsAccessTimeMovesForward() {
        // A fixed UTC time, so the later access time can be compared exactly.
        OffsetDateTime first = OffsetDateTime.of(2024, 1, 1, 12, 0, 0, 0, ZoneOffset.UTC);
        // The row is identified by model and text hash, not by any document identifier.
        EmbeddingVector vector = new EmbeddingVector(model, "hash-1", new double[] { 0.25, -1.5, 3 });
        vector.setLastAccessed(first);
        embeddingVectorRepository.persistChanges(List.of(vector), List.of());

        // The same text again, accessed later: the stored row gets the later time, no second row
        EmbeddingVector again = new EmbeddingVector(model, "hash-1", new double[] { 0.25, -1.5, 3 });
        again.setLastAccessed(first.plusDays(1));
        // The second persist carries the same model and hash. The lookup below returning a single
        // row with the later time shows the existing row was updated.
        embeddingVectorRepository.persistChanges(List.of(again), List.of());

        EmbeddingVector found = embeddingVectorRepository.findByModelAndHash(model.name(), "hash-1").orElseThrow();
        try {
            assertThat(found.getVector()).containsExactly(0.25, -1.5, 3);
            assertThat(found.getModelName()).isEqualTo(model.name());
            // Compared as instants because the database may hand the time back with a different
            // offset than the UTC one written.
            assertThat(found.getLastAccessed().toInstant()).isEqualTo(first.plusDays(1).toInstant());
        } finally {
            // Nothing rolls back outside a test transaction, so the row is removed here even when
            // an assertion above fails.
            embeddingVectorRepository.delete(found);
        }
    }
}
