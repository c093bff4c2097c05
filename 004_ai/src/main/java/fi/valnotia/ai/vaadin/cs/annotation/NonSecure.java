package fi.valnotia.ai.vaadin.cs.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Controller annotation
 * - does not require authentication
 * - translationKey refers to app title
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface NonSecure {
    // Translation key for the app title, used when the annotated controller sets no key of its
    // own.
    String translationKey() default "view.baseLayout.nonSecure";
    /**
     * How many pixels browser window must be for text to be visible
     */
    int textVisibilityBreakpoint() default 1200;
}
