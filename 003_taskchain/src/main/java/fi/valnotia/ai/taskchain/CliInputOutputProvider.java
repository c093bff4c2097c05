/*
 * Console input/output provider built on TextIO. getInput reads the step's "mode" property: "user"
 * prompts by input_type, "hidden" takes the default silently, and "display" prints the prompt and
 * then uses the default. Prompts apply defaults from the step state, numbered option lists, and
 * min/max limits from the step. Input is read synchronously, so the returned future is already
 * complete. Printed and streamed text goes to standard output, and files go to the given directory
 * or to a temporary one.
 */
package fi.valnotia.ai.taskchain;

import fi.valnotia.ai.taskchain.model.Step;
import fi.valnotia.ai.taskchain.model.StepState;
import fi.valnotia.ai.taskchain.model.Value;
import fi.valnotia.ai.taskchain.model.value.BooleanValue;
import fi.valnotia.ai.taskchain.model.value.DoubleValue;
import fi.valnotia.ai.taskchain.model.value.IntValue;
import fi.valnotia.ai.taskchain.model.value.StringValue;
import fi.valnotia.utils.NullSafetyUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.Function;

public class CliInputOutputProvider extends AbstractInputOutputProvider {

    private final org.beryx.textio.TextIO textIo;

    public CliInputOutputProvider(org.beryx.textio.TextIO textIo, String outputDir) {
        this.textIo = textIo;
        // A null or empty directory leaves the field null, so the base class creates a temporary
        // directory when output is first requested.
        this.outputDir = outputDir != null && !outputDir.isEmpty() ? Path.of(outputDir) : null;
    }

    public CliInputOutputProvider(org.beryx.textio.TextIO textIo) {
        this(textIo, null);
    }

    @Override
    public Future<Value> getInput(StepState state) {
        //Check for hidden or display mode
        String mode = Optional.ofNullable(state.getStep().properties().get("mode"))
                .map(Object::toString)
                .orElse("user");

        Value result = switch (mode) {
            case "user" -> getUserInput(state);
            case "hidden" -> handleHiddenInput(state);
            case "display" -> handleDisplayInput(state);
            default -> throw new IllegalArgumentException("Unknown input mode: " + mode);
        };

        if (result == null) {
            throw new IllegalStateException("No value could be obtained for step");
        }

        return CompletableFuture.completedFuture(result);
    }

    private static Value handleDisplayInput(StepState state) {
        System.out.println(parsePromptText(state.getStep()));
        Value value = handleHiddenInput(state);
        System.out.println("Using value %s".formatted(value));
        return value;
    }

    private Value getUserInput(StepState state) {
        // User input has no "resource" case, unlike hidden input, so such a step throws
        // IllegalArgumentException here.
        Value result = switch (state.getStep().getString("input_type").orElseThrow()) {
            case "text" -> getTextInput(state);
            case "boolean" -> getBooleanInput(state);
            case "integer" -> getIntegerInput(state);
            case "number" -> getNumberInput(state);
            case "file" -> getFileInput(state);
            default ->
                    throw new IllegalArgumentException("Unknown input type: " + state.getStep().properties().get("input_type"));
        };
        return result;
    }

    /**
     * The default is read from the step state, while options and length limits come from the raw
     * step properties.
     */
    private Value getTextInput(StepState state) {
        Step step = state.getStep();
        // Without a "min" property the minimum length is 1.
        return new StringValue(textIo.newStringInputReader()
                .withDefaultValue(state.getString("default").orElse(null))
                .withNumberedPossibleValues(parseOptions(step, String.class::cast))
                .withMinLength(step.getInt("min").orElse(1))
                .withMaxLength(step.getInt("max").orElse(-1))
                .read(parsePromptText(step)));
    }

    private Value getBooleanInput(StepState state) {
        return new BooleanValue(textIo.newBooleanInputReader()
                .withDefaultValue(state.getBoolean("default").orElse(null))
                .read(parsePromptText(state.getStep())));
    }

    /**
     * Options are cast directly, so they must already be Integers: [1, 2] works, while ["1"]
     * throws ClassCastException.
     */
    private Value getIntegerInput(StepState state) {
        Step step = state.getStep();
        return new IntValue(textIo.newIntInputReader()
                .withDefaultValue(state.getInt("default").orElse(null))
                .withNumberedPossibleValues(parseOptions(step, Integer.class::cast))
                .withMinVal(step.getInt("min").orElse(null))
                .withMaxVal(step.getInt("max").orElse(null))
                .read(parsePromptText(step)));
    }

    private Value getNumberInput(StepState state) {
        Step step = state.getStep();
        return new DoubleValue(textIo.newDoubleInputReader()
                .withDefaultValue(state.getDouble("default").orElse(null))
                .withNumberedPossibleValues(parseOptions(step, Double.class::cast))
                .withMinVal(step.getDouble("min").orElse(null))
                .withMaxVal(step.getDouble("max").orElse(null))
                .read(parsePromptText(step)));
    }

    /**
     * Asks again until the path names a readable regular file; each retry is a recursive call,
     * adding one stack frame.
     */
    private Value getFileInput(StepState state) {
        Step step = state.getStep();

        Path path = Path.of(textIo.newStringInputReader()
                .withDefaultValue(state.getString("default").orElse(null))
                .withNumberedPossibleValues(parseOptions(step, String.class::cast))
                .read(parsePromptText(step)));

        if (!Files.isRegularFile(path) || !Files.isReadable(path)) {
            System.err.println("Can not find or read file %s. Please enter a valid file path".formatted(path));
            return getFileInput(state);
        } else {
            // The result is named by its file name, so ${id::name} later resolves to, for example,
            // "data.csv".
            return getNamedFileValue(path);
        }
    }

    private static String parsePromptText(Step step) {
        // The base text comes from NullSafetyUtils.denull over description, name and id; if that
        // yields null, the prompt is just the type.
        String base = NullSafetyUtils.denull(step.description().orElse(null), step.name(), step.id());
        // input_type is used when non-empty, otherwise the step type, so description "Your age"
        // with input_type integer gives "Your age (integer)".
        String type = step.getString("input_type").filter(s -> !(s == null || s.isEmpty())).orElse(step.type());
        return base == null ? type : "%s (%s)".formatted(base, type);
    }

    private static <T> List<T> parseOptions(Step step, Function<Object, T> converter) {
        Object options = step.properties().get("options");
        List<T> results = new ArrayList<>();

        // A missing or non-list "options" property gives an empty list, so no numbered choices are
        // offered.
        if (options != null && options instanceof List) {
            for (Object option : (List<?>) options) {
                results.add(converter.apply(option));
            }
        }
        return results;
    }

    @Override
    public void print(Step step, String value) {
        System.out.println(value);
    }

    @Override
    public void stream(Step step, String value) {
        // Fragments are printed without a line break so streamed text joins up; streamCompleted
        // ends the line.
        System.out.print(value);
    }

    @Override
    public void streamCompleted(Step step) {
        System.out.println();
    }
}
