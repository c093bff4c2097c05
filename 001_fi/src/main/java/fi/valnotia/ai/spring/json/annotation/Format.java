/*
 * Runtime-retained annotation placed on record components, carrying one required string value.
 */
package fi.valnotia.ai.spring.json.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.RECORD_COMPONENT })
public @interface Format {

	String value();
}
