/*
 * Base class for providers backed by properties files in one classpath folder. The constructor
 * scans the classpath once to learn which locales have files. Each lookup then loads the bundle
 * through ResourceBundle.getBundle with the subclass's class loader. A bundle that cannot be
 * loaded counts as having no translations.
 */
package fi.valnotia.ai.vaadin.translations;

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

public abstract class ResourceBundleTranslationProvider implements TranslationProvider {

	protected static final Logger LOG = LoggerFactory.getLogger(ResourceBundleTranslationProvider.class);

	private final String bundleBaseName;
	private final Set<Locale> providedLocales;

	/**
	 * @param translationsFolder the name of the folder under resources (classpath) where this provider gets translations from
	 * @param translationsBaseName the base name of the translation files
	 */
	public ResourceBundleTranslationProvider(final String translationsFolder, final String translationsBaseName) {
		// Dotted bundle name; for example, folder i18n and base translations give
		// "i18n.translations", which resolves to i18n/translations_fi.properties.
		this.bundleBaseName = translationsFolder + "." + translationsBaseName;
		// Scanned only at construction, so files that appear later are never advertised.
		this.providedLocales = loadProvidedLocales(translationsFolder, translationsBaseName);

		LOG.debug("Providing locales: {}", String.join(", ", providedLocales.stream().map(l -> l.equals(Locale.ROOT) ? "default" : l.toString()).toList()));
	}

	@Override
	public Set<Locale> getProvidedLocales() {
		return providedLocales;
	}

	@Override
	public boolean hasTranslation(final String key, final Locale locale) {
		ResourceBundle bundle = getBundle(locale);
		if (bundle == null) {
			return false;
		}

		// containsKey also searches parent bundles, so a key in the default
		// translations.properties counts as present for every locale.
		return bundle.containsKey(key);
	}

	@Override
	public String getTranslation(final String key, final Locale locale) {
		ResourceBundle bundle = getBundle(locale);
		if (bundle == null) {
			return key;
		}

		try {
			return bundle.getString(key);
		} catch (final MissingResourceException e) {
			LOG.debug("Missing resource for key " + key, e);
		}

		// Marker such as "!fi: menu.title" for a key that the bundle lacks. CompositeI18nProvider
		// only calls this after hasTranslation is true.
		return "!" + locale.getLanguage() + ": " + key;
	}

	private ResourceBundle getBundle(final Locale locale) {
		try {
			// The subclass's class loader is used, so bundles resolve on the classpath that loaded
			// that subclass.
			return ResourceBundle.getBundle(bundleBaseName, locale, getClass().getClassLoader());
		}
		catch (final MissingResourceException e) {
			LOG.warn("Missing translations for locale " + locale.getDisplayName(), e);
			// Null is the "no bundle" signal that both callers check.
			return null;
		}
	}

	private static Set<Locale> loadProvidedLocales(final String resourceFolder, final String translationsBaseName) {
		// For example, translations_fi.properties gives "fi", translations_en_US.properties gives
		// "en_US" and then the tag "en-US", and translations.properties gives "" and so
		// Locale.ROOT. find() accepts a match anywhere in the file name.
		final Pattern translationFileLocalePattern = Pattern.compile(translationsBaseName + "_?(\\w*)\\.properties");

		final Set<Locale> providedLocales = new HashSet<>();
		try {
			PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
			Resource[] translations = resolver.getResources("classpath:/" + resourceFolder + "/" + translationsBaseName + "*");

			for (final Resource res : translations) {
				final Matcher m = translationFileLocalePattern.matcher(res.getFilename());
				if (m.find()) {
					final Locale l = Locale.forLanguageTag(m.group(1).replace('_', '-'));
					providedLocales.add(l);
				}
			}
		}
		catch (final Exception e) {
			// On any failure, the locales gathered so far are kept, possibly none. With none,
			// CompositeI18nProvider skips this provider for every locale.
			LOG.error("Error loading provided locales: {}", e.getMessage());
		}

		return providedLocales;
	}
}
