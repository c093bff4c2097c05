package fi.valnotia.ai.spring.completion.function.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this annotation to add human-understandable names to function names.
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({
    ElementType.TYPE,
})
public @interface Title {
    // Allowed only on types; runtime retention lets it be read through reflection.
    public String value();
}
