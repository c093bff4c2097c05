/*
 * Spring Data JPA repository for stored embedding rows that loads one model's rows of one type as
 * an EmbeddingCache. It deletes a single row by its identifier, type and model name.
 */
package fi.valnotia.ai.spring.embedding;

import fi.valnotia.ai.spring.embedding.entity.Embedding;
import fi.valnotia.ai.spring.model.Model;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
interface EmbeddingRepository extends JpaRepository<Embedding, Long> {

  /**
   * The query selects the columns in a fixed order: id, dataIdentifier, hash, vector,
   * creationTime. findAllByTypeAndModel casts each result by that index, so reordering the columns
   * breaks the casts.
   */
  @Query("SELECT e.id, e.dataIdentifier, e.hash, e.vector, e.creationTime "
      + "FROM Embedding e WHERE e.type = :type AND e.model = :model")
  List<Object[]> findAllByTypeAndModelRaw(String type, String model);

  /**
   * Matches the model by model.name(). The stored vector bytes are decoded into a double array for
   * each row before the cache is built.
   */
  default EmbeddingCache findAllByTypeAndModel(String type, Model<EmbeddingApi> model) {
    return new EmbeddingCache(model,
        findAllByTypeAndModelRaw(type, model.name()).stream()
            .map(r -> new EmbeddingCache.EmbeddingCacheItem((Long) r[0], (String) r[1],
                (String) r[2], Embedding.convertByteArrayToDoubleArray((byte[]) r[3]),
                (ZonedDateTime) r[4]))
            .collect(Collectors.toList()));
  }

  void deleteByDataIdentifierAndTypeAndModel(String dataIdentifier, String type, String model);

}
