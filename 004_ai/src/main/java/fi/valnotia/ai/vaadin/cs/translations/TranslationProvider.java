package fi.valnotia.ai.vaadin.cs.translations;

import java.util.Locale;
import java.util.Set;

/** 
 * Wraps any implementation that provides access to translations
 */
public interface TranslationProvider {
	 
	Set<Locale> getProvidedLocales();
	
	/**
	 * The composite calls this before getTranslation and caches the provider that answered.
	 */
	boolean hasTranslation(final String key, final Locale locale);
	
	String getTranslation(final String key, final Locale locale);
}
