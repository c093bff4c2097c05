/*
 * Connects a task chain's input and output callbacks to Vaadin components that the caller creates
 * and indexes by Step. Inputs are resolved by the step's "mode" property: either a component is
 * revealed and the caller's pending future is returned, or the value comes at once from
 * handleHiddenInput. Printed values and finished files are shown in the step's component, and a
 * progress bar is toggled around long-running steps. All component changes go through ui.access,
 * which locks the UI's session so they can be made from the chain's threads.
 */
package fi.valnotia.ai.vaadin.cs.taskchain;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.server.StreamResource;

import fi.valnotia.ai.taskchain.AbstractInputOutputProvider;
import fi.valnotia.ai.taskchain.TaskChainException;
import fi.valnotia.ai.taskchain.model.Step;
import fi.valnotia.ai.taskchain.model.StepState;
import fi.valnotia.ai.taskchain.model.Value;
import fi.valnotia.ai.taskchain.step.OutputStepRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.olli.FileDownloadWrapper;

public class VaadinInputOutputProvider extends AbstractInputOutputProvider {

    private static final Logger LOG = LoggerFactory.getLogger(VaadinInputOutputProvider.class);
    private final Map<Step, Component> stepComponents;
    private final Map<Step, CompletableFuture<Value>> stepValues;
    private final UI ui;
    private final ProgressBar progressBar;

    /**
     * Only the UI is checked here; the maps and the progress bar are kept as given and read later,
     * looked up by step.
     */
    public VaadinInputOutputProvider(UI ui, Map<Step, Component> stepComponents, Map<Step, CompletableFuture<Value>> stepValues, ProgressBar progressBar) {
        this.ui = Objects.requireNonNull(ui, "UI is not available!");
        this.stepComponents = stepComponents;
        this.stepValues = stepValues;
        this.progressBar = progressBar;
    }

    @Override
    public Future<Value> getInput(StepState state) {
        Step step = state.getStep();

        LOG.debug("Getting input for: {}", step);

        // Example: a step with no "mode" property uses "user", while "display" both resolves the
        // value and shows it. Any other mode throws IllegalArgumentException.
        String mode = Optional.ofNullable(step.properties().get("mode")).map(Object::toString).orElse("user");
        Future<Value> result = switch (mode) {
            case "user" -> getUserInput(step);
            case "hidden" -> CompletableFuture.completedFuture(handleHiddenInput(state));
            case "display" -> CompletableFuture.completedFuture(handleDisplayInput(state));
            default -> throw new IllegalArgumentException("Unknown input mode: " + mode);
        };

        if (result == null) {
            throw new TaskChainException("Unknown step: %s".formatted(step));
        }

        return result;
    }

    @Override
    public OutputStream createOutputStream(Step step, Path filePath, OutputStepRunner.Mode mode) throws IOException {
        return new OutputStreamWrapper(Files.newOutputStream(filePath, mode.options), step, filePath);
    }

    /**
     * Only reveals the component; the returned future is the caller's entry in stepValues and
     * completes only when the caller completes it.
     */
    private Future<Value> getUserInput(Step step) {
        Component c = stepComponents.get(step);
        ui.access(() -> c.setVisible(true));

        return stepValues.get(step);
    }

    /**
     * Reveals the component, then computes the value as hidden input does. If the component is a
     * TaskChainPrintComponent, it also renders the value there, as HTML unless the step's "format"
     * flag is false.
     */
    private Value handleDisplayInput(StepState state) {
        Step step = state.getStep();

        Component c = stepComponents.get(step);
        ui.access(() -> c.setVisible(true));

        Value value = handleHiddenInput(state);

        if (c instanceof TaskChainPrintComponent t) {
            ui.access(() -> t.setValue(value.asString(), step.getBoolean("format").orElse(true)));
        }

        return value;
    }

    @Override
    public void stream(Step step, String value) {

    }

    @Override
    public void streamCompleted(Step step) {

    }

    /**
     * Ignores components that are not a TaskChainPrintComponent; the value is appended and the
     * component revealed in one UI access.
     */
    @Override
    public void print(Step step, String value) {
        LOG.debug("Print value '{}'", value);
        Component component = stepComponents.get(step);
        if (component instanceof TaskChainPrintComponent pc) {
            ui.access(() -> {
                pc.setValue(value, step.getBoolean("format").orElse(true));
                pc.setVisible(true);
            });
        }
    }

    @Override
    public void beforeStep(Step step) {
        // Both hooks use the same isLongRunningStep test, so the bar shown here is hidden again in
        // afterStep.
        if (isLongRunningStep(step)) {
            ui.access(() -> progressBar.setVisible(true));
        }
    }

    @Override
    public void afterStep(Step step) {
        if (isLongRunningStep(step)) {
            ui.access(() -> progressBar.setVisible(false));
        }
    }

    /**
     * Passes every write straight to the file stream and, on close, offers the finished file for
     * download.
     */
    private class OutputStreamWrapper extends OutputStream {
        private final OutputStream out;
        private final Step step;
        private final Path filePath;

        public OutputStreamWrapper(OutputStream out, Step step, Path filePath) {
            this.out = out;
            this.step = step;
            this.filePath = filePath;
        }

        @Override
        public void write(int arg0) throws IOException {
            out.write(arg0);
        }

        @Override
        public void write(byte[] arg0, int arg1, int arg2) throws IOException {
            out.write(arg0, arg1, arg2);
        }

        @Override
        public void write(byte[] b) throws IOException {
            out.write(b);
        }

        @Override
        public void close() throws IOException {
            // The file is closed before the resource is published, so a download started
            // afterwards reads the complete contents.
            out.close();

            Component component = stepComponents.get(step);

            ui.access(() -> {
                if (component instanceof FileDownloadWrapper wrapper) {
                    // The resource is named after the file and opens a new input stream for each
                    // download, rethrowing any IOException unchecked.
                    wrapper.setResource(new StreamResource(filePath.getFileName().toString(), () -> {
                        try {
                            return Files.newInputStream(filePath);
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }));
                    wrapper.setVisible(true);
                }
            });
        }
    }

}
