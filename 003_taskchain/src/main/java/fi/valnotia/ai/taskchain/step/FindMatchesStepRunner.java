/*
 * Finds the entries of a named dataset whose embeddings best match a value and returns them as a
 * list of strings, in the order the embedding API gives them. The value is the implicit parameter,
 * and dataset and model must be given, while count and provider are optional. The embedding cache
 * comes from the step state, keyed by the model and the dataset, and the search runs with a fixed
 * 60-second limit.
 */
package fi.valnotia.ai.taskchain.step;

import fi.valnotia.ai.spring.embedding.EmbeddingApi;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.taskchain.model.StepState;
import fi.valnotia.ai.taskchain.model.Value;
import fi.valnotia.ai.taskchain.model.value.ListValue;
import fi.valnotia.ai.taskchain.model.value.StringValue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FindMatchesStepRunner implements StepRunner {
    private static final String PARAM_VALUE = "value";
    private static final String PARAM_DATASET = "dataset";
    private static final String PARAM_MODEL = "model";
    private static final String PARAM_COUNT = "count";
    private static final String PARAM_PROVIDER = "provider";

    /**
     * One API instance serves both the cache lookup and the match search.
     */
    private final EmbeddingApi embeddingApi;

    @Autowired
    public FindMatchesStepRunner(EmbeddingApi embeddingApi) {
        this.embeddingApi = embeddingApi;
    }

    @Override
    public Value run(StepState state) {
        Value value = state.expectParameter(PARAM_VALUE);
        String dataset = state.expectParameter(PARAM_DATASET).asString();
        String modelName = state.expectParameter(PARAM_MODEL).asString();
        // If no count is given, Integer.MAX_VALUE is passed as the limit.
        int count = state.acceptParameter(PARAM_COUNT).map(Value::asInt).orElse(Integer.MAX_VALUE);
        // If no provider is given, null is passed both to the model key and to findMatches.
        String provider = state.acceptParameter(PARAM_PROVIDER).map(Value::asString).orElse(null);

        // The same model object selects the embedding cache below.
        Model<EmbeddingApi> model = new Model<>(modelName, provider);

        List<String> matches = embeddingApi.findMatches(provider, value.asString(), state.getEmbeddingCache(model, dataset, embeddingApi), count, Duration.ofSeconds(60));

        List<Value> values = new ArrayList<>();

        matches.forEach(m -> values.add(new StringValue(m)));

        return new ListValue(values);
    }

    @Override
    public Optional<String> getImplicitParameter() {
        return Optional.of(PARAM_VALUE);
    }
}
