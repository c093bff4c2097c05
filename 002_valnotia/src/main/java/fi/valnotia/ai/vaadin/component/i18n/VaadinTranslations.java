/*
 * Looks up translated text for a key, filling in optional parameters.
 */
package fi.valnotia.ai.vaadin.component.i18n;

@FunctionalInterface
public interface VaadinTranslations
{
    public abstract String getTranslation(String key, Object... params);
}
