/*
 * Sends each element of the value, converted to a string, to the step's output in list order. It
 * then returns the value unchanged, so the print step can sit in the middle of a chain.
 */
package fi.valnotia.ai.taskchain.step;

import fi.valnotia.ai.taskchain.model.StepState;
import fi.valnotia.ai.taskchain.model.Value;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class PrintStepRunner implements StepRunner {
    private static final String PARAM_VALUE = "value";

    @Override
    public Value run(StepState parameters) {
        Value value = parameters.expectParameter(PARAM_VALUE);

        for (Value v : value.asList()) {
            parameters.output(v.asString());
        }

        return value;
    }

    @Override
    public Optional<String> getImplicitParameter() {
        return Optional.of(PARAM_VALUE);
    }
}
