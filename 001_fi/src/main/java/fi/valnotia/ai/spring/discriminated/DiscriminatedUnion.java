package fi.valnotia.ai.spring.discriminated;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an interface as the base of a discriminated union.
 * <p>
 * All concrete implementors of the annotated interface (records, classes, etc.) are registered as subtypes.
 * The type ID defaults to the simple class name and can be overridden with {@link TypeId}.
 * <p>
 * The discriminator property is the type-ID value on the wire. Implementors must not declare
 * a field, record component, or getter with the same name as the discriminator property.
 * <pre>
 * {@literal @}DiscriminatedUnion
 * public sealed interface Vehicle permits Car, Truck {}
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DiscriminatedUnion {
    /**
     * The JSON property name used as the discriminator.
     */
    String discriminatorProperty() default "type";
}
