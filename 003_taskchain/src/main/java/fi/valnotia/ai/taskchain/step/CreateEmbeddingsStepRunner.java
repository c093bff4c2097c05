/*
 * Step runner that splits input text into chunks that fit a token limit and sends the chunks for
 * embedding under a model and dataset. Text is split by named strategies applied in order, each
 * later one handling only the pieces the earlier ones could not shrink. Chunks are keyed by their
 * position, then compared against a cached copy of the dataset's embeddings, and only the chunks
 * the cache reports as changed are sent. The step returns an empty list.
 */
package fi.valnotia.ai.taskchain.step;

import fi.valnotia.ai.spring.embedding.EmbeddingApi;
import fi.valnotia.ai.spring.embedding.EmbeddingCache;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.util.TokenUtils;
import fi.valnotia.ai.taskchain.model.StepState;
import fi.valnotia.ai.taskchain.model.Value;
import fi.valnotia.ai.taskchain.model.value.ListValue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.util.ProxyUtils;
import org.springframework.stereotype.Component;

@Component
public class CreateEmbeddingsStepRunner implements StepRunner {

	private static final Logger LOG = LoggerFactory.getLogger(CreateEmbeddingsStepRunner.class);

	private static final String PARAM_VALUE = "value";
	private static final String PARAM_DATASET = "dataset";
	private static final String PARAM_MODEL = "model";
	private static final String PARAM_MAX_TOKEN = "max_tokens";
	private static final String PARAM_TOKEN_LIMIT = "token_limit";
	private static final String PARAM_TOKENIZER = "tokenizer";
	private static final String PARAM_PROVIDER = "provider";
	private static final String PARAM_STRATEGIES = "strategies";

	private final Map<String, EmbeddingStrategy> strategiesByName;

	private final EmbeddingApi embeddingApi;

	@Autowired
	public CreateEmbeddingsStepRunner(EmbeddingApi embeddingApi, List<EmbeddingStrategy> embeddingStrategies) {
		this.embeddingApi = embeddingApi;
		// Strategy names come from the class name without proxy wrappers and with the "Strategy"
		// suffix removed, lowercased, so SentenceStrategy is registered as "sentence". Lookups
		// ignore case, and when two classes give the same name the first one is kept.
		this.strategiesByName = embeddingStrategies.stream()
			 .collect(Collectors.toMap(
				  s -> ProxyUtils.getUserClass(s.getClass()).getSimpleName().replaceFirst("Strategy$", "").toLowerCase(),
				  Function.identity(),
				  (x, y) -> x,
				  () -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER))
			 );
	}

	@Override
	public Value run(StepState state) {

		Value value = state.expectParameter(PARAM_VALUE);
		String dataset = state.expectParameter(PARAM_DATASET).asString();
		String modelName = state.expectParameter(PARAM_MODEL).asString();
		int maxTokens = state.expectParameter(PARAM_MAX_TOKEN).asInt();

		String tokenLimit = state.acceptParameter(PARAM_TOKEN_LIMIT)
			 .map(Value::asString)
			 .orElse(null);

		String tokenizer = state.acceptParameter(PARAM_TOKENIZER)
			 .map(Value::asString)
			 .orElse("cl100k_base");

		String provider = state.acceptParameter(PARAM_PROVIDER)
			 .map(Value::asString)
			 .orElse(null);

		// Unknown strategy names are skipped without error. The order given in the parameter
		// decides which strategy splits first.
		List<EmbeddingStrategy> strategies = new ArrayList<>(state.acceptParameter(PARAM_STRATEGIES)
			 .map(Value::asList).stream().flatMap(Collection::stream)
			 .map(Value::asString)
			 .filter(strategiesByName::containsKey)
			 .map(strategiesByName::get)
			 .toList());

		// With no known strategies listed, splitting tries sentences first and falls back to
		// lines.
		if (strategies.isEmpty()) {
			strategies.addAll(List.of(strategiesByName.get("sentence"), strategiesByName.get("line")));
		}

		Model<EmbeddingApi> model = new Model<>(modelName, provider);

		EmbeddingCache cache = state.getEmbeddingCache(model, dataset, embeddingApi);

		// Keys are derived from chunk order, so adding text near the start shifts the keys of
		// every later chunk; the cache check then sees those chunks as changed.
		Map<String, String> entries = createDataEntries(value, maxTokens, strategies);
		// The map passed here holds only the entries the cache marks as changed, and the call is
		// given a 60-second duration.
		embeddingApi.createEmbeddings(model, dataset,
			 entries.entrySet().stream()
				  .filter(e -> cache.hasChanged(e.getKey(), e.getValue()))
				  .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)),
			 Duration.ofSeconds(60)
		);

		return ListValue.EMPTY;
	}

	private static Map<String, String> createDataEntries(Value value, int maxTokens, List<EmbeddingStrategy> strategies) {
		Map<String, String> result = new HashMap<>();
		// Each list element of the input is split on its own, and chunks from all elements are
		// numbered in one sequence.
		List<String> embeddings = createEntries(value.asList().stream().map(Value::asString).toList(), maxTokens, strategies);
		for (int i = 0; i < embeddings.size(); i++) {
			result.put("embedding-%s".formatted(i), embeddings.get(i));
		}
		return result;
	}

	/**
	 * Example with maxTokens 500: a 300-token value is kept whole. A 1200-token value is split by
	 * the first strategy into packed chunks; sections still over 500 tokens go to the next
	 * strategy. With no strategy left, such a section is logged and left out of the result.
	 */
	private static List<String> createEntries(List<String> values, int maxTokens, List<EmbeddingStrategy> embeddingStrategies) {
		List<String> result = new ArrayList<>();
		for (String value : values) {
			int tokenCount = TokenUtils.calculateTokens(value);

			// Entry fits within max tokens
			if (tokenCount <= maxTokens) {
				result.add(value);
				continue;
			}

			// Entry must be split
			EmbeddingStrategy.SplitResult splitResult = embeddingStrategies.get(0).split(value, maxTokens);
			result.addAll(splitResult.splitted());
			if (splitResult.unchanged().isEmpty()) {
				continue;
			}

			// If next strategy exists then we split using next strategy
			if (embeddingStrategies.size() > 1) {
				result.addAll(
					 createEntries(splitResult.unchanged(), maxTokens, embeddingStrategies.subList(1, embeddingStrategies.size()))
				);
				continue;
			}

			// Entry cannot be reduced to fit max embedding size
			LOG.warn("Unable to split large entry (tokens: {}, max tokens: {})", tokenCount, maxTokens);
		}
		return result;
	}

	@Override
	public Optional<String> getImplicitParameter() {
		return Optional.of(PARAM_VALUE);
	}
}
