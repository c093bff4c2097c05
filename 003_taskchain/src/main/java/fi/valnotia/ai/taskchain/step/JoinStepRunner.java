/*
 * Joins a list of values into a single CombinedValue, with the optional separator value placed
 * between neighbouring elements.
 */
package fi.valnotia.ai.taskchain.step;

import fi.valnotia.ai.taskchain.model.StepState;
import fi.valnotia.ai.taskchain.model.Value;
import fi.valnotia.ai.taskchain.model.value.CombinedValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class JoinStepRunner implements StepRunner {
    private static final String PARAM_VALUES = "values";
    private static final String PARAM_SEPARATOR = "separator";

    @Override
    public Value run(StepState parameters) {
        Optional<Value> separator = parameters.acceptParameter(PARAM_SEPARATOR);
        List<Value> values = parameters.expectParameter(PARAM_VALUES).asList();
        // The capacity is an upper bound: n values plus at most n separators, one more than is
        // needed.
        List<Value> joined = new ArrayList<>(values.size() + (separator.isPresent() ? values.size() : 0));

        for (Value v : values) {
            // A separator goes before every element except the first. For example, [a, b, c] with
            // "," gives [a, ",", b, ",", c], and an empty list gives an empty combination.
            if (!joined.isEmpty()) {
                separator.ifPresent(joined::add);
            }

            joined.add(v);
        }

        return CombinedValue.of(joined);
    }

    @Override
    public Optional<String> getImplicitParameter() {
        return Optional.of(PARAM_VALUES);
    }
}
