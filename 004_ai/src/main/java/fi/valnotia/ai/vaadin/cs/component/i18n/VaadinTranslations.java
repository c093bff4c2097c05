/*
 * Lookup from a key and optional format parameters to translated text.
 */
package fi.valnotia.ai.vaadin.cs.component.i18n;

@FunctionalInterface
public interface VaadinTranslations {

	String getTranslation(String key, Object... params);
}
