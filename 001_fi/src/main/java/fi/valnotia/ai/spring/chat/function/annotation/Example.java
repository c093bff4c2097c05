/*
 * Runtime-visible, repeatable annotation that attaches example strings to record components or
 * types.
 */
package fi.valnotia.ai.spring.chat.function.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Repeatable(Example.List.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.RECORD_COMPONENT, ElementType.TYPE })
public @interface Example {

    String value();

    // Container that holds repeated Example annotations; its targets may not exceed those of
    // Example.
    @Target(value = { ElementType.RECORD_COMPONENT, ElementType.TYPE })
    @Retention(RetentionPolicy.RUNTIME)
    @interface List {
        Example[] value();
    }
}
