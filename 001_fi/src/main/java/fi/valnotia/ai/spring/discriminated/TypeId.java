package fi.valnotia.ai.spring.discriminated;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Overrides the type-ID value used in serialization of a discriminated union subtype.
 * <p>
 * If not present, the simple class name is used.
 * <pre>
 * {@literal @}TypeId("function")
 * public record FunctionDefinition(...) implements Tool {}
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TypeId {
    /**
     * A blank value is ignored, and the simple class name is used instead.
     */
    String value();
}
