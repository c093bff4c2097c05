package fi.valnotia.ai.spring.completion.function.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this annotation to set the format of a record member. For example some dates and functions.
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({
    ElementType.RECORD_COMPONENT,
})
public @interface Format {
    // Kept at runtime for reflection; allowed only on record components, never on whole types.
    public String value();
}
