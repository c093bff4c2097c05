/*
 * Annotation kept at runtime on types that carries a translation key for a page title.
 */
package fi.valnotia.ai.vaadin.translations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface PageTitleTranslationKey {
    String value();
}
