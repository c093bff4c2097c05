/*
 * Spring service that stores embeddings and answers similarity searches using the repository and
 * an EmbeddingCache. Callers fetch a cache for a model and a type, and then rank it either by
 * cosine similarity against an input embedding or by any other scoring function. The ranked ids
 * are loaded back as full entities. The static SHA-1 helper is the one that
 * EmbeddingCache.hasChanged uses.
 */
package fi.valnotia.ai.spring.embedding;

import fi.valnotia.ai.spring.embedding.entity.Embedding;
import fi.valnotia.ai.spring.embedding.model.EmbeddingData;
import fi.valnotia.ai.spring.model.Model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EmbeddingService {

  private final EmbeddingRepository repository;

  @Autowired
  public EmbeddingService(EmbeddingRepository repository) {
    this.repository = repository;
  }

  /**
   * Deletes any existing row per identifier, type and model, then saves all new rows at once.
   * For duplicate identifiers within one list only the last entry is saved.
   */
  public void persistEmbeddings(List<EmbeddingData> embeddings,
                                       Embedding.Source source, Model<EmbeddingApi> model, String type) {

    // A LinkedHashMap keyed by identifier keeps the order of first appearance, while a later entry
    // with the same identifier replaces the earlier value.
    final Map<Object, Embedding> toBeUpserted = new LinkedHashMap<>();
    for (var data : embeddings) {
      // The delete runs once for every list entry, duplicates included. Each delete happens before
      // the single saveAll call.
      repository.deleteByDataIdentifierAndTypeAndModel(
          data.dataIdentifier(), type, model.name());
      toBeUpserted.put(data.dataIdentifier(), new Embedding(
          data.dataIdentifier(),
          type,
          source,
          model,
          data.text(),
          data.hash(),
          data.embedding()));
    }
    repository.saveAll(new ArrayList<>(toBeUpserted.values()));
  }

  public EmbeddingCache fetchEmbeddings(Model<EmbeddingApi> model,
      String type) {
    return repository.findAllByTypeAndModel(type, model);
  }

  public List<Embedding> findClosestMatches(EmbeddingData input,
                                                   EmbeddingCache embeddingCache, int maxCount) {

    return findClosestMatches(
        i -> cosineSimilarity(input.embedding(), i.vector()),
        embeddingCache,
        maxCount);
  }

  public List<Embedding> findClosestMatches(Function<EmbeddingCache.EmbeddingCacheItem,
      Double> similarityFunction, EmbeddingCache embeddingCache, int maxCount) {
    // Issues one findById per ranked id and keeps the ranking order. Ids that no longer exist in
    // the database are dropped, so the result can hold fewer than maxCount items.
    return embeddingCache.findClosestEmbeddingIds(similarityFunction, maxCount).stream()
        .map(repository::findById)
        .filter(Optional::isPresent)
        .map(Optional::get)
        .toList();
  }

  /**
   * Returns 40 lowercase hex characters. Stored hashes must be produced the same way for
   * EmbeddingCache.hasChanged to report an unchanged text.
   */
  public static String calculateHash(String text) {
    return DigestUtils.sha1Hex(text);
  }

  /**
   * Computes dot(a, b) divided by the product of the two lengths, giving a value between -1 and 1.
   * Example: [1,0] and [1,1] give 1 divided by (1·√2), about 0.707.
   */
  public static double cosineSimilarity(double[] a, double[] b) {
    if (a.length != b.length) throw new IllegalArgumentException("Vectors must be of same length");

    double dotProduct = 0.0;
    double aLength = 0.0;
    double bLength = 0.0;

    for (int i = 0; i < a.length; i++) {
      dotProduct += a[i] * b[i];
      aLength += a[i] * a[i];
      bLength += b[i] * b[i];
    }

    return dotProduct / (Math.sqrt(aLength) * Math.sqrt(bLength));
  }

}
