package fi.valnotia.ai.spring.chat.function;

import fi.valnotia.ai.spring.chat.function.annotation.FunctionName;
import fi.valnotia.ai.spring.json.JsonSpec;

import java.util.Optional;

/**
 * A function the model may call: its arguments are the spec class, its name comes from
 * {@link FunctionName} or else the simple class name.
 *
 * @param <T> The argument type of the function
 */
public class FunctionSpec<T> extends JsonSpec<T> {

    public FunctionSpec(Class<T> spec) {
        super(spec);
    }

    public String getFunctionName() {
        return Optional.ofNullable(spec.getAnnotation(FunctionName.class))
                .map(FunctionName::value)
                .orElse(spec.getSimpleName());
    }

    public static <T> FunctionSpec<T> of(Class<T> spec) {
        return new FunctionSpec<>(spec);
    }
}
