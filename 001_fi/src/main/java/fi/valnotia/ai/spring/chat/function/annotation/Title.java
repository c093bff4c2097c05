/*
 * Runtime-visible annotation that carries a title string and applies only to type declarations.
 */
package fi.valnotia.ai.spring.chat.function.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.TYPE })
public @interface Title {

    String value();

}
