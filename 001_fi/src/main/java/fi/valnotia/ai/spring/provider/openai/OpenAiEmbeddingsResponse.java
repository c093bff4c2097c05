/*
 * Wraps a pending embeddings call as an EmbeddingsResponse. The future is stored unresolved, and
 * the accessors block on it only when called. Its parsed result is turned into one double array
 * per returned data entry.
 */
package fi.valnotia.ai.spring.provider.openai;

import fi.valnotia.ai.spring.ApiResponseException;
import fi.valnotia.ai.spring.embedding.EmbeddingsResponse;
import fi.valnotia.ai.spring.provider.openai.response.embeddings.OEmbeddingsResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public class OpenAiEmbeddingsResponse extends EmbeddingsResponse {
    private final CompletableFuture<OEmbeddingsResult> result;

    public OpenAiEmbeddingsResponse(CompletableFuture<OEmbeddingsResult> result) {
        this.result = result;
    }

    /**
     * Blocks until the future completes. An interruption and a failed future are both rethrown as
     * ApiResponseException, which keeps the original exception as the cause.
     */
    public OEmbeddingsResult getResult() {
        try {
            return this.result.get();
        }
        catch (InterruptedException e) {
            throw new ApiResponseException(e, "Interrupted while waiting for response");
        }
        catch (ExecutionException e) {
            throw new ApiResponseException(e, "Failed getting a result");
        }
    }

    @Override
    public List<double[]> getEmbeddings() {
        List<double[]> result = new ArrayList<>();
        // The list order follows the result's data list.
        getResult().data().forEach(d -> result.add(d.embedding()));
        return result;
    }
}
