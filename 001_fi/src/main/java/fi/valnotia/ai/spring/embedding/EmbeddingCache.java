/*
 * Holds the stored embeddings of one model in memory, keyed by data identifier, and ranks them by
 * a caller-supplied similarity score. A repository builds the cache from database rows, and
 * callers use it to check whether a text's hash has changed or to get the best-scoring items.
 * Every ranking method scores every item, sorts the scores from highest to lowest and keeps the
 * first maxCount. The public ranking methods return different projections of that one ranked list.
 */
package fi.valnotia.ai.spring.embedding;

import fi.valnotia.ai.spring.model.Model;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class EmbeddingCache {

  public record EmbeddingCacheItem(Long id, String dataIdentifier, String hash, double[] vector,
      ZonedDateTime creationTime) {
  }

  public record EmbeddingCacheItemWithSimilarity(EmbeddingCache.EmbeddingCacheItem item,
                                                 double similarity) {

    /**
     * Builds a comparator on the similarity value only; passing Collections.reverseOrder() puts
     * the highest scores first.
     */
    public static Comparator<EmbeddingCache.EmbeddingCacheItemWithSimilarity>
    comparingBySimilarity(Comparator<? super Double> similarityComparator) {
      return Comparator.comparing(
          EmbeddingCache.EmbeddingCacheItemWithSimilarity::similarity, similarityComparator);
    }
  }

  private final Model<EmbeddingApi> model;

  private final Map<String, EmbeddingCache.EmbeddingCacheItem> itemsByIdentifier;

  public EmbeddingCache(Model<EmbeddingApi> model,
      List<EmbeddingCache.EmbeddingCacheItem> items) {
    this.model = model;
    // Collectors.toMap throws IllegalStateException if two items share a dataIdentifier, so the
    // item list must have unique identifiers.
    itemsByIdentifier = items.stream()
        .collect(Collectors.toMap(EmbeddingCache.EmbeddingCacheItem::dataIdentifier, Function.identity()));
  }

  public Model<EmbeddingApi> getModel() {
    return model;
  }

  public Optional<ZonedDateTime> getCreationTime(String dataIdentifier) {
    return Optional.ofNullable(itemsByIdentifier.get(dataIdentifier))
        .map(EmbeddingCache.EmbeddingCacheItem::creationTime);
  }

  /**
   * Returns true when the identifier is unknown or its stored hash differs from the SHA-1 of
   * newValue, and false only when the stored hash matches exactly.
   */
  public boolean hasChanged(String dataIdentifier, String newValue) {
    final var newHash = EmbeddingService.calculateHash(newValue);
    return !Optional.ofNullable(itemsByIdentifier.get(dataIdentifier))
        .map(EmbeddingCache.EmbeddingCacheItem::hash)
        .map(newHash::equals)
        .orElse(false);
  }

  /**
   * Package-private so that EmbeddingService can map the ranked ids back to full database
   * entities.
   */
  List<Long> findClosestEmbeddingIds(Function<EmbeddingCache.EmbeddingCacheItem,
      Double> similarityFunction, int maxCount) {
    return findClosestMatches(similarityFunction, maxCount, EmbeddingCacheItem::id);
  }

  public List<String> findClosestDataIdentifiers(Function<EmbeddingCache.EmbeddingCacheItem,
      Double> similarityFunction, int maxCount) {
    return findClosestMatches(similarityFunction, maxCount, EmbeddingCacheItem::dataIdentifier);
  }

  public <T> List<T> findClosestMatches(Function<EmbeddingCache.EmbeddingCacheItem,
      Double> similarityFunction, int maxCount, Function<EmbeddingCache.EmbeddingCacheItem, T> resultExtractor) {
    return findClosestMatches(similarityFunction, maxCount).stream()
        .map(EmbeddingCacheItemWithSimilarity::item)
        .map(resultExtractor::apply)
        .toList();
  }

  /**
   * Example: scores 0.2, 0.9 and 0.5 with maxCount 2 return the 0.9 item, then the 0.5 item. Tied
   * scores keep HashMap iteration order, which is undefined. A negative maxCount makes
   * Stream.limit throw IllegalArgumentException.
   */
  public List<EmbeddingCache.EmbeddingCacheItemWithSimilarity> findClosestMatches(
      Function<EmbeddingCache.EmbeddingCacheItem,
      Double> similarityFunction, int maxCount) {
    final List<EmbeddingCache.EmbeddingCacheItemWithSimilarity> dataIdsBySimilarity =
        new ArrayList<>();
    for (var item : itemsByIdentifier.values()) {
      dataIdsBySimilarity.add(new EmbeddingCacheItemWithSimilarity(item,
          similarityFunction.apply(item)));
    }

    return dataIdsBySimilarity.stream()
        .sorted(EmbeddingCache.EmbeddingCacheItemWithSimilarity.comparingBySimilarity(
            Collections.reverseOrder()))
          .limit(maxCount)
        .toList();
  }

}
