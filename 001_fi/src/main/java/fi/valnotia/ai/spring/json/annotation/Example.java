package fi.valnotia.ai.spring.json.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to be used on fields of records and enums, to give examples.
 */
@Repeatable(Example.List.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.RECORD_COMPONENT, ElementType.TYPE })
public @interface Example {

	/**
	 * Example
	 */
	String value();

	// Container that lets Example repeat on one element; its targets must cover those of Example.
	@Target({ ElementType.RECORD_COMPONENT, ElementType.TYPE })
	@Retention(RetentionPolicy.RUNTIME)
	public @interface List {
		Example[] value();
	}
}
