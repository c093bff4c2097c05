/*
 * Embeddings response: the OEmbedding list in data, the model name, and token usage; unknown
 * fields are ignored.
 */
package fi.valnotia.ai.spring.provider.openai.response.embeddings;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import fi.valnotia.ai.spring.provider.openai.response.OUsage;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record OEmbeddingsResult(

    List<OEmbedding> data,
    String model,
    String object,
    OUsage usage

) {
}
