package fi.valnotia.ai.spring.chat.function.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this to provide a nice name to function call.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface FunctionName {
    /**
     * Kept at runtime so the name can be read by reflection; applies to types only.
     */
    String value();
}
