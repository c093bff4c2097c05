/*
 * Resolves a key by asking each injected TranslationProvider in list order, taking the first that
 * has it and falling back to the key itself. Each hit remembers the provider per locale and key in
 * a static, bounded LRU map shared by all instances, so repeat lookups skip the scan. Parameters
 * are then applied with MessageFormat, and a property can switch translation off.
 */
package fi.valnotia.ai.vaadin.cs.translations;

import com.vaadin.flow.i18n.I18NProvider;

import java.io.Serial;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Provide internationalized strings from all <code>TranslationProvider</code> Spring components. Component order defines which one takes precedence
 */
@Component
public class CompositeI18nProvider implements I18NProvider {
	@Serial
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = LoggerFactory.getLogger(CompositeI18nProvider.class);

	final Set<Locale> providedLocales;
	private final List<TranslationProvider> providers;

	@Value("${vaadin.provided-languages:}")
	private List<String> providedLanguages;
	
	@Value("${vaadin.disable-all-translations:false}")
	private boolean disableTranslations;

	@Autowired
	public CompositeI18nProvider(List<TranslationProvider> providers) {
		this.providers = providers;
		// Union of every provider's locales; the set drops duplicates and gives the list no fixed
		// order.
		this.providedLocales = this.providers.stream().flatMap(p -> p.getProvidedLocales().stream()).collect(Collectors.toSet());
		LOG.debug("Initializing i18n with providers: {}", String.join(", ", providers.stream().map(l -> l.getClass().toString()).toList()));
	}

	@Override
	public List<Locale> getProvidedLocales() {
		// When vaadin.provided-languages is unset or empty, all locales are kept. Otherwise a
		// locale stays only if its language is listed, and the default ROOT locale counts as "en".
		if (this.providedLanguages == null || this.providedLanguages.isEmpty())
			return this.providedLocales.stream().toList();

		// we have a set of provided languages that may override module definitions
		return providedLocales.stream()
				.filter(x -> (x.equals(Locale.ROOT) && this.providedLanguages.contains("en"))
						|| this.providedLanguages.contains(x.getLanguage()))
				.toList();
	}

	@Override
	public String getTranslation(String key, Locale locale, Object... params) {
		if (this.disableTranslations)
			return key;

		final String value = getTranslationFromProviders(key, locale, params);
		// Without params the text skips MessageFormat, so quotes and braces come back as written.
		// With params, "Hi {0}" and "x" gives "Hi x".
		if (null == params || params.length <= 0)
			return value;
		
		return new MessageFormat(value, locale).format(params);
	}

	public String getTranslationFromProviders(String key, Locale locale, Object... params) {
		// Lookup cache
		final String cacheKey = locale.toString() + ";" + key;
		TranslationProvider cachedProvider = CompositeI18nProvider.providerCache.get(cacheKey);
		// A cache hit must still confirm the key; if it doesn't, the scan below runs and replaces
		// the entry.
		if (null != cachedProvider && cachedProvider.hasTranslation(key, locale))
			return cachedProvider.getTranslation(key, locale);
		
		LOG.trace("Getting translation for key \"{}\" and locale: {}", key, locale.toString());
		for (final TranslationProvider provider : this.providers) {
			if (!CompositeI18nProvider.providesLocale(provider, locale)) {
				LOG.trace("\tSkipping {} because it doesn't provide the requested locale", provider.getClass());
				continue;
			}

			if (provider.hasTranslation(key, locale)) {
				CompositeI18nProvider.providerCache.put(cacheKey, provider);
				return provider.getTranslation(key, locale);
			}
			
			LOG.trace("\tSkipping {} because it doesn't have the translation key", provider.getClass());
		}
		
		// No provider has the key, so the key itself is returned and nothing is cached.
		return key;
	}
	
	private static boolean providesLocale(TranslationProvider provider, Locale locale) {
		// A provider with a default (ROOT) bundle is tried for every locale, and fi_FI also
		// matches a provider listing only fi.
		return provider.getProvidedLocales().contains(locale) // Direct match
				|| provider.getProvidedLocales().contains(Locale.ROOT) // Default
				|| provider.getProvidedLocales().stream().anyMatch(l -> l.getLanguage().equals(locale.getLanguage())); // Match without country code
	}
	

	private static final int MAX_CACHE_ENTRIES = 512;
	/**
	 * Access order true makes this an LRU map: each get moves its entry to the end, and eviction
	 * drops the least recently used one.
	 */
	private static final Map<String, TranslationProvider> providerCache = Collections.synchronizedMap(new LinkedHashMap<String, TranslationProvider>(MAX_CACHE_ENTRIES, .75F, true) {
		@Serial
		private static final long serialVersionUID = 1L;
		@Override
		public boolean removeEldestEntry(Map.Entry<String, TranslationProvider> eldest) {
			// This runs after each put, so reaching 512 evicts one entry and the map holds at most
			// 511.
			return size() >= MAX_CACHE_ENTRIES;
		}
	});
	
	/**
	 * Purge cache containing the association for locale+key -> translation provider
	 */
	public static void clearCache() {
		CompositeI18nProvider.providerCache.clear();
	}
	
}
