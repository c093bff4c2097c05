/*
 * Caches text embeddings for one model in memory, backed by the database and the embedding API.
 * Texts are keyed by their SHA-256 hash. Lookups try the memory map, then the repository, and
 * finally the API in batches for whatever is still missing, and each hit sets its last-access time
 * to now. persist and clearStale take the same named lock and sync the memory state with the
 * database. persistedTimestampsByHash is the state they share: it records the last timestamp known
 * to be stored for each hash.
 */
package fi.valnotia.ai.spring.embedding;

import fi.valnotia.ai.spring.embedding.entity.EmbeddingVector;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.basics.spring.lock.LockException;
import fi.valnotia.basics.spring.lock.LockService;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddingVectors {

  private static final Logger LOG = LoggerFactory.getLogger(EmbeddingVectors.class);
  private static final String UPDATE_LOCK_NAME = EmbeddingVectors.class.getSimpleName() + "_UpdateLock";
  private static final Duration UPDATE_LOCK_VALIDITY = Duration.ofMinutes(1);
  private static final Duration UPDATE_LOCK_TRY_FOR = Duration.ofMinutes(2);

  private final EmbeddingVectorApi embeddingVectorApi;
  private final EmbeddingVectorRepository embeddingVectorRepository;
  private final LockService lockService;

  private final Model<EmbeddingApi> model;
  private final Map<String, EmbeddingVector> memCache;
  /**
   * A hash is absent when this instance has not seen it stored, and persist then treats the vector
   * as new.
   */
  private final Map<String, OffsetDateTime> persistedTimestampsByHash;
  private final Duration timeout;

  public EmbeddingVectors(EmbeddingVectorApi embeddingVectorApi,
                          EmbeddingVectorRepository embeddingVectorRepository,
                          LockService lockService,
                          Model<EmbeddingApi> model,
                          Duration timeout) {
    this.embeddingVectorApi = embeddingVectorApi;
    this.embeddingVectorRepository = embeddingVectorRepository;
    this.lockService = lockService;
    this.model = model;
    this.timeout = timeout;
    this.memCache = new ConcurrentHashMap<>();
    this.persistedTimestampsByHash = new ConcurrentHashMap<>();
  }

  /**
   * Returns false without writing anything if the lock cannot be taken within two minutes.
   */
  public boolean persist(Duration timestampRefreshThreshold) {
    try (var handle = lockService.takeLock(UPDATE_LOCK_NAME, UPDATE_LOCK_VALIDITY, UPDATE_LOCK_TRY_FOR)) {
      final var vectorsToAdd = new ArrayList<EmbeddingVector>();
      final var vectorsToUpdate = new ArrayList<EmbeddingVector>();

      for (var memVector: memCache.values()) {
        var persistedTimestamp = persistedTimestampsByHash.get(memVector.getHash());

        if (persistedTimestamp == null) {
          // New entity -> add as new
          vectorsToAdd.add(memVector);
        } else {
          // Old entity -> update
          if (persistedTimestamp.plus(timestampRefreshThreshold).isBefore(memVector.getLastAccessed())) {
            vectorsToUpdate.add(memVector);
          }
        }
      }

      embeddingVectorRepository.persistChanges(vectorsToAdd, vectorsToUpdate);

      // Add to cached timestamps
      vectorsToAdd.forEach(v -> persistedTimestampsByHash.put(v.getHash(), v.getLastAccessed()));
      vectorsToUpdate.forEach(v -> persistedTimestampsByHash.put(v.getHash(), v.getLastAccessed()));

      return true;
    } catch (LockException e) {
      LOG.info("Unable to get lock for embedding vector update");
      return false;
    }
  }

  public boolean clearStale(OffsetDateTime stalenessCutoff) {
    try (var handle = lockService.takeLock(UPDATE_LOCK_NAME, UPDATE_LOCK_VALIDITY, UPDATE_LOCK_TRY_FOR)) {
      embeddingVectorRepository.deleteStaleData(stalenessCutoff);
      // Forgetting an old recorded timestamp makes the next persist treat a still-cached vector as
      // new. persistChanges then re-inserts it if this delete removed its row.
      persistedTimestampsByHash.values().removeIf(t -> t.isBefore(stalenessCutoff));
      memCache.entrySet().removeIf(e -> e.getValue().getLastAccessed().isBefore(stalenessCutoff));

      return true;
    } catch (LockException e) {
      LOG.info("Unable to get lock for embedding vector clean-up");
      return false;
    }
  }

  public double[] getEmbedding(String text) {
    return getEmbeddings(List.of(text)).get(text);
  }

  public Map<String, double[]> getEmbeddings(Collection<String> texts) {
    final var vectorsByText = new LinkedHashMap<String, double[]>();

    for (var text: texts) {
      // A null placeholder marks a text that was not found in memory or in the database. Duplicate
      // texts collapse into one key.
      vectorsByText.put(text, getCachedVectorOrNull(calculateHash(text)));
    }

    final var missingTexts = vectorsByText.entrySet()
        .stream()
        .filter(e -> e.getValue() == null)
        .map(Map.Entry::getKey)
        .toList();

    if (!missingTexts.isEmpty()) {
      // putAll replaces the null placeholders in place, so the returned map keeps the input order.
      vectorsByText.putAll(createNewEntities(missingTexts));
    }

    return vectorsByText;
  }

  private Map<String, double[]> createNewEntities(List<String> missingTexts) {
    // The vectors are matched to texts by position, so the i-th vector belongs to
    // missingTexts.get(i).
    final var newVectors = embeddingVectorApi.createEmbeddingVectorsInBatches(model, missingTexts, timeout);

    final var results = new HashMap<String, double[]>();
    for (int i = 0; i < missingTexts.size(); i++) {
      final var hash = calculateHash(missingTexts.get(i));
      final var newEntity = new EmbeddingVector(model, hash, newVectors.get(i));
      memCache.put(hash, newEntity);
      results.put(missingTexts.get(i), newEntity.getVector());
    }
    return results;
  }

  /**
   * Produces 64 hex characters. This is not the SHA-1 used by EmbeddingService, so hashes from the
   * two classes never match.
   */
  private static String calculateHash(String text) {
    return DigestUtils.sha256Hex(text);
  }

  private double[] getCachedVectorOrNull(String hash) {
    return getCachedVector(hash).map(EmbeddingVector::getVector).orElse(null);
  }

  private Optional<EmbeddingVector> getCachedVector(String hash) {
    // A miss in the database returns null, and computeIfAbsent then stores nothing, so a later
    // call queries the repository again.
    final var result = Optional.ofNullable(memCache.computeIfAbsent(hash, this::findPersistedVector));
    result.ifPresent(x -> x.setLastAccessed(OffsetDateTime.now()));
    return result;
  }

  private EmbeddingVector findPersistedVector(String hash) {
    final var entity = embeddingVectorRepository.findByModelAndHash(model.name(), hash);
    entity.ifPresent(e -> persistedTimestampsByHash.put(e.getHash(), e.getLastAccessed()));
    return entity.orElse(null);
  }

}
