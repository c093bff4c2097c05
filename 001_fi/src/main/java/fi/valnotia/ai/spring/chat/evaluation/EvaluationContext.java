/*
 * Holds per-run values keyed by their Class, so each type has at most one value. Each evaluator
 * gets one instance from initContext, and the runner passes it to every evaluate call and to done.
 */
package fi.valnotia.ai.spring.chat.evaluation;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class EvaluationContext {

    private final Map<Class<?>, Object> metadata = new ConcurrentHashMap<>();

    public <T> void put(Class<T> key, T value) {
        metadata.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> get(Class<T> key) {
        return Optional.ofNullable((T) metadata.get(key));
    }

    public static EvaluationContext empty()
    {
        return new EvaluationContext();
    }

}
