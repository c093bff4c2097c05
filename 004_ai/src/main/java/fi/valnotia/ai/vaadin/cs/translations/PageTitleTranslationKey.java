package fi.valnotia.ai.vaadin.cs.translations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <code>@AnnotatedClass @PageTitleTranslationKey("page.title.key")</code>
 * <p> 
 * Translation key for the page title of the annotated class
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PageTitleTranslationKey {
	/**
	 * Runtime retention lets the key be read reflectively from the annotated class at runtime.
	 */
	String value();
}
