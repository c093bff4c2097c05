package fi.valnotia.ai.vaadin.cs.translations;

import java.util.HashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/** 
 * Translation provider consisting of properties files loaded as Java <code>ResourceBundle</code>s
 * <p>
 * Entire tree is defined by some base name (bundle name), and it will look for the following:
 * <code>[bundlename].properties</code> = default translation file<br/>
 * <code>[bundlename]_[locale].properties</code> = translation for the locale<br/>
 * <code>[bundlename]_[locale-without-Country].properties</code> = translation for the language
 */
public abstract class ResourceBundleTranslationProvider implements TranslationProvider {
	protected static final Logger LOG = LoggerFactory.getLogger(ResourceBundleTranslationProvider.class);
	
	private final String bundleBaseName;
	private final Set<Locale> providedLocales;

	/**
	 * Load translation files from given folder and base name
	 * <p>
	 * Result:<p>
	 * <code>[translationsFolder].[translationsBaseName].properties</code><br>
	 * <code>[translationsFolder].[translationsBaseName]_[locale].properties</code>
	 * <p>
	 * Don't use dots in base name, unless you want to load translations from several sub levels. Increase precedence if you decide to do that, 
	 * because we usually don't want to override translations with files with matching base name and different sub folder
	 * 
	 * @param translationsFolder folder containing the translation files
	 * @param translationsBaseName base name of the translation files
	 */
	public ResourceBundleTranslationProvider(final String translationsFolder, final String translationsBaseName) {
		// ResourceBundle treats dots as path separators, so "i18n" and "translations" load
		// i18n/translations*.properties.
		this.bundleBaseName = translationsFolder + "." + translationsBaseName;
		// Locales are fixed at construction from the file names found on the classpath.
		this.providedLocales = ResourceBundleTranslationProvider.loadProvidedLocales(translationsFolder, translationsBaseName);
		LOG.debug("Providing locales: {}", String.join(", ", this.providedLocales.stream().map(l -> l.equals(Locale.ROOT) ? "default" : l.toString()).toList()));
	}

	@Override
	public Set<Locale> getProvidedLocales() {
		return this.providedLocales;
	}

	@Override
	public boolean hasTranslation(final String key, final Locale locale) {
		// containsKey also searches parent bundles, so a key found only in a less specific or
		// default file still counts.
		ResourceBundle bundle = getBundle(locale);
		if (null == bundle) 
			return false;
		
		return bundle.containsKey(key);
	}

	@Override
	public String getTranslation(final String key, final Locale locale) {
		ResourceBundle bundle = getBundle(locale);
		if (null == bundle) 
			return key;
		
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			// Nothing found
			LOG.debug("Missing resource for key " + key, e);
			// A key absent from the bundle yields a marker, e.g. locale fi and key a.b give "!fi:
			// a.b".
			return "!" + locale.getLanguage() + ": " + key;
		}
	}
	
	private ResourceBundle getBundle(Locale locale) {
		try {
			// Uses the subclass's class loader. ResourceBundle caches loaded bundles, so repeated
			// lookups do not reread files. The JVM's default locale is no fallback: a locale without
			// its own file gets the default (English) file, not the Finnish one on a Finnish host.
			return ResourceBundle.getBundle(this.bundleBaseName, locale, this.getClass().getClassLoader(),
					ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
		} catch (MissingResourceException e) {
			LOG.warn("Missing translations for locale " + locale.getDisplayName(), e);
			// A null result makes hasTranslation false and getTranslation return the key.
			return null;
		}
	}

	private static Set<Locale> loadProvidedLocales(String resourceFolder, String translationsBaseName) {
		// Check available i18n files
		final Pattern translationFileLocalePattern = Pattern.compile(translationsBaseName + "_?(\\w*)\\.properties");
		final Set<Locale> providedLocales = new HashSet<>();
		
		try { 
			final PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
			// The glob also matches other files starting with the base name; only those the
			// pattern finds are kept.
			final Resource[] translations = resolver.getResources("classpath:/" + resourceFolder + "/" + translationsBaseName + "*");
		
			for (final Resource res : translations) {
				final Matcher m = translationFileLocalePattern.matcher(res.getFilename());
				if (m.find()) {
					final Locale l = Locale.forLanguageTag(m.group(1).replace('_', '-'));
					providedLocales.add(l);
				}
			}
	
		} catch (Exception e) {
			// On failure the locales gathered so far are returned, possibly none, so the composite
			// would skip this provider.
			LOG.error("Error loading provided locales: {}", e.getMessage());
		}
		
		return providedLocales;
	}
}
