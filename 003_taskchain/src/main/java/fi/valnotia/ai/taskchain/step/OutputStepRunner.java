/*
 * Writes each element of a value to its own output file, opened through the step state. The file
 * parameter is a name pattern whose Ordinal tag is replaced with the element's zero-based
 * position. The mode chooses between overwrite and append, each element is copied as raw bytes
 * from its input stream, and the step returns an empty list.
 */
package fi.valnotia.ai.taskchain.step;

import fi.valnotia.ai.taskchain.TaskChainException;
import fi.valnotia.ai.taskchain.model.StepState;
import fi.valnotia.ai.taskchain.model.Value;
import fi.valnotia.ai.taskchain.model.value.ListValue;
import fi.valnotia.utils.TagUtils;

import java.io.IOException;
import java.nio.file.OpenOption;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Component;

@Component
public class OutputStepRunner implements StepRunner {
    private static final String PARAM_VALUE = "value";
    private static final String PARAM_FILE = "file";
    private static final String PARAM_MODE = "mode";

    /**
     * Open options for each mode: both create a missing file, OVERWRITE truncates existing
     * content, and APPEND writes after it.
     */
    public enum Mode {
        OVERWRITE(StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING),
        APPEND(StandardOpenOption.CREATE, StandardOpenOption.APPEND);

        public final OpenOption[] options;

        Mode(OpenOption... options) {
            this.options = options;
        }
    }

    @Override
    public Value run(StepState state) {
        Value value = state.expectParameter(PARAM_VALUE);
        String name = state.expectParameter(PARAM_FILE).asString();
        // The mode name is upper-cased, so "append" works. An unknown name makes valueOf throw
        // IllegalArgumentException, and the default is OVERWRITE.
        Mode mode = state.acceptParameter(PARAM_MODE)
                .map(Value::asString)
                .map(String::toUpperCase)
                .map(Mode::valueOf)
                .orElse(Mode.OVERWRITE);
        int i = 0;

        for (Value v : value.asList()) {
            // i is incremented after use, so three elements get the ordinals 0, 1 and 2 in their
            // file names.
            try (var out = state.outputFile(TagUtils.replaceTags(name, TagUtils.tag("Ordinal", "%s".formatted(i++))), mode)) {
                try {
                    IOUtils.copy(v.asInputStream(), out);
                } catch (IOException e) {
                    // A failure while writing and a failure while closing the file both end the
                    // step with TaskChainException.
                    throw new TaskChainException("Failed writing output file");
                }
            } catch (IOException e) {
                throw new TaskChainException("Failed closing output");
            }
        }

        return ListValue.EMPTY;
    }

    @Override
    public Optional<String> getImplicitParameter() {
        return Optional.of(PARAM_VALUE);
    }
}
