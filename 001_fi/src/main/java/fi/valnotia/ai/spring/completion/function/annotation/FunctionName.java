package fi.valnotia.ai.spring.completion.function.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this annotation to configure a function name.
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({
    ElementType.TYPE,
})
public @interface FunctionName {
    // Allowed only on types and kept at runtime so reflection can read it.
    public String value();
}
