package fi.valnotia.ai.vaadin.cs.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Controller annotation
 * - requires authentication
 * - translationKey refers to app title
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Secure {
    // Translation key for the app title, used when the annotated controller sets no key of its
    // own.
    String translationKey() default "view.baseLayout.secure";
    /**
     * How many pixels browser window must be for text to be visible
     */
    int textVisibilityBreakpoint() default 1200;
}
