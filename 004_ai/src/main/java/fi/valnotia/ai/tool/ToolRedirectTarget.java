/*
 * Runtime type annotation that marks a routed view as a redirect target, giving its name
 * translation key and model-facing description.
 */
package fi.valnotia.ai.tool;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ToolRedirectTarget {

    String nameTranslationKey();

    String aiDescription();

}
