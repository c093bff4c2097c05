/*
 * Passes the step's values to a Spring-managed JavaStep and returns its result. The JavaStep is
 * chosen by the simple class name given in the "class" parameter. The lookup map is built once,
 * when the bean is constructed, from every JavaStep bean. An unknown name or a null result aborts
 * with TaskChainException.
 */
package fi.valnotia.ai.taskchain.step;

import fi.valnotia.ai.taskchain.JavaStep;
import fi.valnotia.ai.taskchain.TaskChainException;
import fi.valnotia.ai.taskchain.model.StepState;
import fi.valnotia.ai.taskchain.model.Value;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.util.ProxyUtils;
import org.springframework.stereotype.Component;

@Component
public class JavaStepRunner implements StepRunner {
    private static final String PARAM_CLASS = "class";

    private final Map<String, JavaStep> stepsByName;

    @Autowired
    public JavaStepRunner(List<JavaStep> steps) {
        // Keys use the user class behind any Spring proxy, so a proxied bean is found by its
        // declared simple name. Two beans with the same simple name make Collectors.toMap throw
        // IllegalStateException at construction.
        this.stepsByName = steps.stream().collect(Collectors.toMap(s -> ProxyUtils.getUserClass(s.getClass()).getSimpleName(), Function.identity()));
    }

    @Override
    public Value run(StepState state) {
        String className = state.expectParameter(PARAM_CLASS).asString();

        JavaStep step = this.stepsByName.get(className);

        if (step == null) {
            throw new TaskChainException("Could not find class by name: %s".formatted(className));
        }

        Value value = step.run(state.getValues());

        if (value == null) {
            throw new TaskChainException("JavaStep can not return null as result");
        }

        return value;
    }

    @Override
    public Optional<String> getImplicitParameter() {
        // A step given only an implicit argument receives it under the name "value".
        return Optional.of("value");
    }
}
