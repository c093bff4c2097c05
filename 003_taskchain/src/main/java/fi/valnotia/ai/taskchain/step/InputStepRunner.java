/*
 * Returns the chain's input value, blocking until its future completes.
 */
package fi.valnotia.ai.taskchain.step;

import fi.valnotia.ai.taskchain.TaskChainException;
import fi.valnotia.ai.taskchain.model.StepState;
import fi.valnotia.ai.taskchain.model.Value;

import java.util.concurrent.ExecutionException;

import org.springframework.stereotype.Component;

@Component
public class InputStepRunner implements StepRunner {
    @Override
    public Value run(StepState parameters) throws InterruptedException {
        try {
            return parameters.input().get();
        } catch (ExecutionException e) {
            // If the future failed with an InterruptedException as its cause, that exception is
            // rethrown unwrapped. Other failures, and an interrupt of this thread while it waits,
            // become TaskChainException.
            if (e.getCause() instanceof InterruptedException i) {
                throw i;
            } else {
                throw new TaskChainException("Failed running step", e);
            }
        } catch (InterruptedException e) {
            throw new TaskChainException("Failed running step", e);
        }
    }
}
