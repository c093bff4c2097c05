/*
 * Shared base for input/output providers. It turns a step's "default" property into a typed value
 * for hidden input, and it wraps files and resources as values named after their last path
 * segment. It also opens output files inside an output directory, creating a temporary directory
 * on first use when none is set. getOutput checks and prepares the target path, then hands it to
 * the overridable createOutputStream. It also lists the step types treated as long running.
 */
package fi.valnotia.ai.taskchain;

import fi.valnotia.ai.taskchain.model.Step;
import fi.valnotia.ai.taskchain.model.StepState;
import fi.valnotia.ai.taskchain.model.Value;
import fi.valnotia.ai.taskchain.model.value.BooleanValue;
import fi.valnotia.ai.taskchain.model.value.DoubleValue;
import fi.valnotia.ai.taskchain.model.value.FileValue;
import fi.valnotia.ai.taskchain.model.value.IntValue;
import fi.valnotia.ai.taskchain.model.value.ListValue;
import fi.valnotia.ai.taskchain.model.value.NamedValue;
import fi.valnotia.ai.taskchain.model.value.ResourceValue;
import fi.valnotia.ai.taskchain.model.value.StringValue;
import fi.valnotia.ai.taskchain.step.OutputStepRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

public abstract class AbstractInputOutputProvider implements InputOutputProvider {

    /**
     * Checked by isLongRunningStep against step.type() by exact string match.
     */
    private static final Set<String> LONG_RUNNING_STEP_TYPES = Set.of(
            "llm",
            "java",
            "create_embeddings",
            "find_matches"
    );

    /**
     * A null value makes getOutput create a fresh temporary directory on its first call and reuse
     * it for later calls.
     */
    protected Path outputDir;
    
    /**
     * Throws TaskChainException when the state has no "default" property; otherwise converts it
     * according to the step's input_type.
     */
    protected static Value handleHiddenInput(StepState state) {
        Step step = state.getStep();
        Value value = state
                .getProperty("default")
                .orElseThrow(() -> new TaskChainException("Missing required default value for input step %s".formatted(step.id())));

        return toValue(step, value);
    }

    protected static Value toValue(Step step, Value value) {
        Value converted;

        // Lists are converted element by element with the same step, so a default ["1","2"] with
        // input_type integer becomes a list of two IntValues; nested lists recurse.
        if(value instanceof ListValue list) {
            return new ListValue(list.asList().stream().map(v -> toValue(step, v)).toList());
        }

        // input_type must be present, or orElseThrow raises NoSuchElementException before any
        // conversion.
        switch (step.getString("input_type").orElseThrow()) {
            case "text" -> converted = new StringValue(value.asString());
            case "boolean" -> converted = new BooleanValue(value.asBoolean());
            case "integer" -> converted = new IntValue(value.asInt());
            case "number" -> converted = new DoubleValue(value.asDouble());
            case "file" -> converted = getNamedFileValue(Path.of(value.asString()));
            case "resource" -> converted = getNamedResourceValue(value.asString());
            default -> throw new IllegalArgumentException("Unknown input type: " + step.properties().get("input_type"));
        }

        return converted;
    }
    
    protected static Value getNamedFileValue(Path path) {
        return new NamedValue(
                path.getFileName()
                        .toString(),
                new FileValue(path)
        );
    }
    
    protected static Value getNamedResourceValue(String resource) {
        return new NamedValue(
                resource
                        .replaceFirst(".*/", ""),
                new ResourceValue(resource)
        );
    }
    
    @Override
    public OutputStream getOutput(Step step, String filename, OutputStepRunner.Mode mode) {
        // Rejects names with a leading slash early; the normalized containment check below also
        // catches ".." escapes.
        if(filename.startsWith("/")) {
            throw new TaskChainException("File path can not be absolute");
        }
        
        try {
            if(this.outputDir == null) {
                this.outputDir = Files.createTempDirectory("task-chain-");
            }
            
            Path filePath = this.outputDir
                    .resolve(filename);
            
            Path baseDir = this.outputDir.toAbsolutePath().normalize();
            // For example, "../x.txt" normalizes to a sibling of outputDir, fails startsWith, and
            // is refused.
            if(!filePath.toAbsolutePath().normalize().startsWith(baseDir)) {
                throw new TaskChainException("File path must stay inside the output directory");
            }
            
            // Creates missing subdirectories, so "reports/run/out.txt" works on an empty output
            // directory.
            if(!Files.exists(filePath.getParent())) {
                Files.createDirectories(filePath.getParent());
            }
            
            System.out.println("Writing output to %s".formatted(filePath));
            
            return createOutputStream(step, filePath, mode);
        }
        catch(IOException e) {
            throw new TaskChainException(
                    "Failed handling output",
                    e
            );
        }
    }
    
    /**
     * Hook for subclasses to redirect or wrap the stream; the default opens the file with the open
     * options carried by the mode.
     */
    protected OutputStream createOutputStream(Step step, Path filePath, OutputStepRunner.Mode mode) throws IOException {
        return Files.newOutputStream(
                filePath,
                mode.options
        );
    }

    public static boolean isLongRunningStep(Step step) {
        return LONG_RUNNING_STEP_TYPES.contains(step.type());
    }
}
