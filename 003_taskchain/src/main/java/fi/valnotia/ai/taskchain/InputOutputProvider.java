/*
 * Contract through which steps obtain input, print or stream text, and open output files.
 * TaskChainState calls beforeStep before each step and afterStep in a finally block after it; both
 * default to doing nothing.
 */
package fi.valnotia.ai.taskchain;

import fi.valnotia.ai.taskchain.model.Step;
import fi.valnotia.ai.taskchain.model.StepState;
import fi.valnotia.ai.taskchain.model.Value;
import fi.valnotia.ai.taskchain.step.OutputStepRunner;

import java.io.OutputStream;
import java.util.concurrent.Future;

public interface InputOutputProvider {

    Future<Value> getInput(StepState state);

    void print(Step step, String value);

    /**
     * Sends one fragment of streamed text; streamCompleted marks the end of that stream.
     */
    void stream(Step step, String value);

    void streamCompleted(Step step);

    OutputStream getOutput(Step step, String filename, OutputStepRunner.Mode mode);

    default void beforeStep(Step step) {
        //NOOP
    }

    default void afterStep(Step step) {
        //NOOP
    }
}
