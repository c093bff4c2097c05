/*
 * Declares a repeatable runtime annotation that carries an example string for the language model
 * and can be placed on types and record components.
 */
package fi.valnotia.ai.spring.completion.function.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this annotation to add extra guidance example for the language model.
 */

@Repeatable(Example.List.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({
    ElementType.RECORD_COMPONENT,
    ElementType.TYPE,
})
public @interface Example {

    public String value();

    // Container Java uses when Example is repeated on one element; its matching targets and
    // retention keep the repeats visible to runtime reflection.
    @Target({
        ElementType.RECORD_COMPONENT,
        ElementType.TYPE,
    })
    @Retention(RetentionPolicy.RUNTIME)
    public @interface List {
        public Example[] value();
    }
}
