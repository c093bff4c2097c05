package fi.valnotia.ai.spring.chat.function;

/**
 * Marker interface for functions implemented internally.
 */
public interface BuiltInFunction {
}
