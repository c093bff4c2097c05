/*
 * One embedding vector with its index; record equality compares the array by reference, not by
 * contents.
 */
package fi.valnotia.ai.spring.provider.openai.response.embeddings;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record OEmbedding(

    double[] embedding,
    Integer index,
    String object

) {
}
