package fi.valnotia.ai.vaadin.translations;

import java.util.Locale;
import java.util.Set;

/**
 * Used to get translation strings for vaadin components.
 * Multiple providers may exist to accommodate for different modules.
 * - Provider order determines which provider is used first if multiple providers provide a translation for the same key and language
 * - Providers are checked in order until one is found that provides a translation for the key
 * - If no provider provides a translation, the key is returned
 * <p>
 * Note: if you want to set the provider's priority, implement Ordered or use @Order
 */
public interface TranslationProvider {

	/**
	 * Including Locale.ROOT makes the provider eligible for every requested locale.
	 */
	Set<Locale> getProvidedLocales();
	/**
	 * The composite calls this before getTranslation, and calls it again on every cache hit. It
	 * must agree with getTranslation.
	 */
	boolean hasTranslation(final String key, final Locale locale);
	String getTranslation(final String key, final Locale locale);
}
