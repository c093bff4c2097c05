/*
 * Per-run state of a task chain: step results stored as variables by step id, the implicit value
 * (the last step's result), and a per-run map of embedding caches. runStep finds the runner for
 * the step type and builds a StepState from the step properties. Strings are resolved for ${id}
 * and ${id::name} references, and the previous result is added as the runner's implicit parameter.
 * After the runner returns, its result becomes the new implicit value and is stored under the step
 * id. Because substitution only sees variables already set, a step can reference only earlier
 * steps or values added through setVariable.
 */
package fi.valnotia.ai.taskchain;

import fi.valnotia.ai.spring.embedding.EmbeddingCache;
import fi.valnotia.ai.taskchain.model.Step;
import fi.valnotia.ai.taskchain.model.StepState;
import fi.valnotia.ai.taskchain.model.Value;
import fi.valnotia.ai.taskchain.model.value.BooleanValue;
import fi.valnotia.ai.taskchain.model.value.CombinedValue;
import fi.valnotia.ai.taskchain.model.value.DoubleValue;
import fi.valnotia.ai.taskchain.model.value.IntValue;
import fi.valnotia.ai.taskchain.model.value.ListValue;
import fi.valnotia.ai.taskchain.model.value.StringValue;
import fi.valnotia.ai.taskchain.step.StepRunner;
import fi.valnotia.utils.parse.CharStream;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class TaskChainState {

    private final Map<String, StepRunner> stepRunners;
    private final InputOutputProvider inputOutputProvider;
    /**
     * Insertion-ordered, so parseVariable tries variables in the order they were first defined;
     * redefining a key keeps its original position.
     */
    private final Map<String, Value> variables = new LinkedHashMap<>();

    private final Map<String, EmbeddingCache> embeddingCache = new HashMap<>();

    /**
     * Starts as an empty list, so the first step's implicit parameter is an empty list.
     */
    private Value implicit = ListValue.EMPTY;

    public TaskChainState(Map<String, StepRunner> stepRunners, InputOutputProvider inputOutputProvider) {
        this.stepRunners = stepRunners;
        this.inputOutputProvider = inputOutputProvider;
    }

    public void runStep(Step step) throws InterruptedException {
        StepRunner stepRunner = this.stepRunners.get(step.type());

        if (stepRunner == null) {
            // Thrown before beforeStep, so neither hook runs for an unknown type.
            throw new IllegalArgumentException("Unsupported step type: %s".formatted(step.type()));
        }

        try {
            this.inputOutputProvider.beforeStep(step);

            StepState parameters = prepareParameters(step, stepRunner.getImplicitParameter());
            // The result becomes the implicit value even when the step has no id.
            this.implicit = stepRunner.run(parameters);

            if (step.id() != null) {
                this.variables.put(step.id(), this.implicit);
            }
        } finally {
            this.inputOutputProvider.afterStep(step);
        }
    }

    private StepState prepareParameters(Step step, Optional<String> implicitParameter) {
        Map<String, Value> results = step.properties().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> prepareParameter(e.getValue())));

        // Added only when the step does not set that parameter itself; e.g. an implicit parameter
        // "value" with no "value" property receives the previous step's result.
        implicitParameter
                .filter(Predicate.not(results::containsKey))
                .ifPresent(p -> results.put(p, this.implicit));

        // The runner sees the live variables through a read-only view; changes go through
        // setVariable.
        return new StepState(this, step, results, Collections.unmodifiableMap(this.variables));
    }

    private Value prepareParameter(Object value) {
        Objects.requireNonNull(value, "Parameter value may not be null");

        // Only Integer, Double, Boolean, String and lists of these are accepted; a Long, a Float
        // or a Map throws IllegalArgumentException.
        if (value instanceof List<?> l) {
            return new ListValue(l.stream().map(this::prepareParameter).toList());
        } else if (value instanceof Integer i) {
            return new IntValue(i);
        } else if (value instanceof Double d) {
            return new DoubleValue(d);
        } else if (value instanceof Boolean bool) {
            return new BooleanValue(bool);
        } else if (value instanceof String s) {
            return prepareStringValue(s);
        } else {
            throw new IllegalArgumentException("Unknown parameter type " + value.getClass());
        }
    }

    /**
     * Splits the text into literal parts and referenced values, e.g. "Hi ${name}!" becomes
     * [StringValue "Hi ", the value of name, StringValue "!"], combined by CombinedValue.of.
     */
    private Value prepareStringValue(String value) {
        List<Value> valueParts = new ArrayList<>();
        CharStream stream = new CharStream(value, 64);

        StringBuilder partBuilder = new StringBuilder();

        try {
            while (stream.hasNext()) {
                Optional<Value> variable = parseVariable(stream);

                if (variable.isPresent()) {
                    // Flushes pending literal text first, so the parts keep their order in the
                    // source string.
                    if (!partBuilder.isEmpty()) {
                        valueParts.add(new StringValue(partBuilder.toString()));
                        partBuilder.setLength(0);
                    }

                    valueParts.add(variable.get());
                } else {
                    // Text that starts no known reference is copied literally, so "${unknown}"
                    // stays as written.
                    partBuilder.append(stream.next());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        if (!partBuilder.isEmpty()) {
            valueParts.add(new StringValue(partBuilder.toString()));
        }

        return CombinedValue.of(valueParts);
    }

    private Optional<Value> parseVariable(CharStream stream) throws IOException {
        if (stream.has('$')) {
            // Each known variable is tried at the current position in insertion order; the closing
            // brace in the pattern keeps "${a}" from matching "${ab}".
            for (String variable : this.variables.keySet()) {

                //Normal variable replacement
                if (stream.accept("${%s}".formatted(variable))) {
                    return Optional.of(this.variables.get(variable));
                }

                //Name of the value
                Optional<Value> name = Optional.ofNullable(this.variables.get(variable))
                        .flatMap(Value::getName);
                // Resolves only when the stored value carries a name (for example a file input);
                // otherwise the text stays literal.
                if (name.isPresent() && stream.accept("${%s::name}".formatted(variable))) {
                    return name;
                }
            }
        }
        return Optional.empty();
    }

    public Value setVariable(String name, Value value) {
        // Returns the replaced value, or null if the name was new; the variable is visible to
        // substitution in later steps.
        return this.variables.put(name, value);
    }

    public InputOutputProvider getInputOutputProvider() {
        return inputOutputProvider;
    }

    /**
     * Live mutable map shared by all steps of this run.
     */
    public Map<String, EmbeddingCache> getEmbeddingCache() {
        return embeddingCache;
    }
}
