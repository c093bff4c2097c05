/*
 * Gives a step runner its view of one running step: the chain state, the step definition, its
 * resolved parameter values and the chain variables. Runners read parameters through the accept or
 * expect methods or the typed getters. Input, output, streaming and file output go through the
 * chain's input/output provider, with this step passed so the provider knows the source. Embedding
 * caches are shared through the chain state.
 */
package fi.valnotia.ai.taskchain.model;

import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.embedding.EmbeddingApi;
import fi.valnotia.ai.spring.embedding.EmbeddingCache;
import fi.valnotia.ai.taskchain.TaskChainState;
import fi.valnotia.ai.taskchain.step.OutputStepRunner;

import java.io.OutputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Future;

public class StepState {

	private final TaskChainState state;

	private final Step step;

	/**
	 * Resolved parameters of this step, keyed by parameter name; stored as given, so changes made
	 * by the caller stay visible here.
	 */
	private final Map<String, Value> values;

	private final Map<String, Value> variables;


	public StepState(TaskChainState state, Step step, Map<String, Value> values, Map<String, Value> variables) {
		this.state = state;
		this.step = step;
		this.values = values;
		this.variables = variables;
	}

	/**
	 * Used when parsing arguments. Use expectParameter if argument is mandatory.
	 */
	public Optional<Value> acceptParameter(String name) {
		return Optional.ofNullable(values.get(name));
	}

	/**
	 * Used to parse a mandatory argument.
	 */
	public Value expectParameter(String name) {
		// The message starts with the step type, for example "decompress: missing required
		// parameter value", so failures point at the step that lacks the argument.
		return acceptParameter(name).orElseThrow(() -> new IllegalArgumentException("%s: missing required parameter %s".formatted(step.type(), name)));
	}

	/**
	 * The provider decides how and when the returned future completes; this method only hands it
	 * the whole step state.
	 */
	public Future<Value> input() {
		return state.getInputOutputProvider().getInput(this);
	}

	public void output(String value) {
		state.getInputOutputProvider().print(step, value);
	}

	public void stream(String value) {
		state.getInputOutputProvider().stream(step, value);
	}

	public void streamCompleted() {
		state.getInputOutputProvider().streamCompleted(step);
	}

	public OutputStream outputFile(String filename, OutputStepRunner.Mode mode) {
		return state.getInputOutputProvider().getOutput(step, filename, mode);
	}

	public Map<String, Value> getValues() {
		return values;
	}

	public Map<String, Value> getVariables() {
		return variables;
	}

	public EmbeddingCache getEmbeddingCache(Model<EmbeddingApi> model, String dataset, EmbeddingApi api) {
		// The cache key joins the model name and dataset with a dash, so model "m1" and dataset
		// "docs" share the key "m1-docs". Embeddings are fetched from the API only when nothing is
		// stored under that key yet.
		return state.getEmbeddingCache().computeIfAbsent("%s-%s".formatted(model.name(), dataset), k -> api.fetchEmbeddings(model, dataset));
	}

	public TaskChainState getState() {
		return state;
	}

	public Step getStep() {
		return step;
	}

	/**
	 * Reads the same map as acceptParameter; the typed getters below convert through Value, so a
	 * string "42" gives 42 from getInt, unlike the casts in Step.
	 */
	public Optional<Value> getProperty(String key) {
		return Optional.ofNullable(values.get(key));
	}

	public Optional<String> getString(String key) {
		return getProperty(key).map(Value::asString);
	}

	public Optional<Integer> getInt(String key) {
		return getProperty(key).map(Value::asInt);
	}

	public Optional<Double> getDouble(String key) {
		return getProperty(key).map(Value::asDouble);
	}

	public Optional<Boolean> getBoolean(String key) {
		return getProperty(key).map(Value::asBoolean);
	}

}
