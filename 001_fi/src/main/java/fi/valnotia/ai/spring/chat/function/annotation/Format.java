/*
 * Runtime-visible annotation that carries a single format string and applies only to record
 * components.
 */
package fi.valnotia.ai.spring.chat.function.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.RECORD_COMPONENT })
public @interface Format {

    String value();

}
