/*
 * Abstract result type whose subclasses supply the embedding vectors as a list.
 */
package fi.valnotia.ai.spring.embedding;

import java.util.List;

public abstract class EmbeddingsResponse {

  public abstract List<double[]> getEmbeddings();

}
