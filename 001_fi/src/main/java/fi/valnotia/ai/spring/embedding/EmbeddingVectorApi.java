/*
 * Declares how embedding vectors are produced for a model, either in one batch or split into
 * several batches. EmbeddingVectors reads the split-batch result by index, so it must return one
 * vector per text in input order.
 */
package fi.valnotia.ai.spring.embedding;

import fi.valnotia.ai.spring.model.Model;

import java.time.Duration;
import java.util.List;

public interface EmbeddingVectorApi {

    List<double[]> createEmbeddingVectorBatch(Model<EmbeddingApi> model, List<String> texts, Duration timeout);
    List<double[]> createEmbeddingVectorsInBatches(Model<EmbeddingApi> model, List<String> texts, Duration timeout);
    EmbeddingVectors createEmbeddingVectorCache(Model<EmbeddingApi> model, Duration timeout);

    default EmbeddingVectors createEmbeddingVectorCache(Model<EmbeddingApi> model) {
        return createEmbeddingVectorCache(model, EmbeddingApi.DEFAULT_TIMEOUT);
    }

}
