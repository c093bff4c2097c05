/*
 * Declares the operations for creating, loading and searching stored embeddings for a model and a
 * type, plus overloads that fill in defaults. Every findMatches overload ends up in the
 * five-argument form. A missing type becomes null, a missing maxCount becomes Integer.MAX_VALUE so
 * every cached item can be returned, and a missing timeout becomes DEFAULT_TIMEOUT of 30 seconds.
 * The three-argument createEmbeddings passes the same default timeout.
 */
package fi.valnotia.ai.spring.embedding;

import fi.valnotia.ai.spring.Api;
import fi.valnotia.ai.spring.model.Model;

import java.time.Duration;
import java.util.List;
import java.util.Map;

public interface EmbeddingApi extends Api {

  Duration DEFAULT_TIMEOUT = Duration.ofSeconds(30);

  void createEmbeddings(Model<EmbeddingApi> model, String type,
      Map<String, String> dataEntriesByIdentifier, Duration timeout);

  default void createEmbeddings(Model<EmbeddingApi> model, String type, Map<String,
      String> dataEntriesByIdentifier) {
    createEmbeddings(model, type, dataEntriesByIdentifier, DEFAULT_TIMEOUT);
  }

  EmbeddingCache fetchEmbeddings(Model<EmbeddingApi> model, String type);

  /**
   * The overloads without a type pass null here, so implementations must accept a null type.
   */
  List<String> findMatches(String type, String data,
      EmbeddingCache embeddingCache,  int maxCount, Duration timeout);

  default List<String> findMatches(String data,
                                   EmbeddingCache embeddingCache, int maxCount, Duration timeout) {
    return findMatches(null, data, embeddingCache, maxCount, timeout);
  }

  default List<String> findMatches(String data,
                                   EmbeddingCache embeddingCache,  int maxCount) {
    return findMatches(data, embeddingCache, maxCount, DEFAULT_TIMEOUT);
  }

  default List<String> findMatches(String data,
                                   EmbeddingCache embeddingCache,  Duration timeout) {
    return findMatches(data, embeddingCache, Integer.MAX_VALUE, timeout);
  }

  default List<String> findMatches(String data,
                                   EmbeddingCache embeddingCache) {
    return findMatches(data, embeddingCache, Integer.MAX_VALUE, DEFAULT_TIMEOUT);
  }

}
