/*
 * Runs the step's nested steps once for each element of a list. Before each pass, the element and
 * its zero-based index are set as variables on the shared chain state. Those variables stay set
 * after the loop, holding the last element and index. The step itself returns an empty list.
 */
package fi.valnotia.ai.taskchain.step;

import fi.valnotia.ai.taskchain.TaskChainState;
import fi.valnotia.ai.taskchain.model.Step;
import fi.valnotia.ai.taskchain.model.StepState;
import fi.valnotia.ai.taskchain.model.Value;
import fi.valnotia.ai.taskchain.model.value.IntValue;
import fi.valnotia.ai.taskchain.model.value.ListValue;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class ForEachStepRunner implements StepRunner {
    private static final String PARAM_VALUES = "values";
    private static final String PARAM_VARIABLE = "variable";
    private static final String PARAM_INDEX_VARIABLE = "index_variable";

    @Override
    public Value run(StepState state) throws InterruptedException {
        List<Value> values = state.expectParameter(PARAM_VALUES).asList();
        // The index variable is named "index" unless one is given. For example, with values [a, b]
        // the nested steps see index 0 with a, then index 1 with b.
        String indexVariable = state.acceptParameter(PARAM_INDEX_VARIABLE).map(Value::asString).orElse("index");
        String variable = state.expectParameter(PARAM_VARIABLE).asString();
        TaskChainState taskChainState = state.getState();

        for (int i = 0; i < values.size(); i++) {
            taskChainState.setVariable(variable, values.get(i));
            taskChainState.setVariable(indexVariable, new IntValue(i));

            // Nested steps run in declaration order for each element, and an exception from any of
            // them ends the whole loop.
            for (Step step : state.getStep().steps()) {
                taskChainState.runStep(step);
            }
        }

        return ListValue.EMPTY;
    }

    @Override
    public Optional<String> getImplicitParameter() {
        return Optional.of(PARAM_VALUES);
    }
}
