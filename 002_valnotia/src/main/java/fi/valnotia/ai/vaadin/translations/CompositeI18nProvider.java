/*
 * Merges every TranslationProvider bean into the single Vaadin I18NProvider. Spring hands the
 * providers over in their @Order sequence. A lookup goes through them in that order, and the first
 * provider that offers the locale and has the key wins. The winning provider is remembered per
 * locale and key in a static, size-bounded cache that all instances share. When parameters are
 * given, the text is then run through MessageFormat. Two properties let the configuration narrow
 * the advertised locales or turn off translation so that keys come back unchanged.
 */
package fi.valnotia.ai.vaadin.translations;

import com.vaadin.flow.i18n.I18NProvider;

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

@Component
public class CompositeI18nProvider implements I18NProvider {
    
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = LoggerFactory.getLogger(CompositeI18nProvider.class);

    /**
     * Union of the locales of all providers, computed once in the constructor; being a set,
     * duplicates collapse and order is not kept.
     */
    final Set<Locale> providedLocales;
    private final List<TranslationProvider> providers;

    /**
     * Language codes such as "en"; when empty, getProvidedLocales applies no filter.
     */
    @Value("${vaadin.provided-languages:}")
    private List<String> providedLanguages;
    @Value("${vaadin.disable-all-translations:false}")
    private boolean disableTranslations;

    // Caches the provider that can provide the translation for a key and locale
    private static final int MAX_CACHE_ENTRIES = 512;
    /**
     * Access-ordered map used as an LRU cache. Because removal triggers at size() >= 512, the
     * insert that would make 512 entries evicts the least recently used one, so at most 511
     * remain. The synchronized wrapper makes each get and put atomic across UI threads.
     */
    private static final Map<String, TranslationProvider> providerCache = Collections.synchronizedMap(new LinkedHashMap<>(MAX_CACHE_ENTRIES, 0.75f, true) {
    	private static final long serialVersionUID = 1L;

    	@Override
        public boolean removeEldestEntry(final Map.Entry<String, TranslationProvider> eldest) {
            return size() >= MAX_CACHE_ENTRIES;
        }
    });

    @Autowired
    public CompositeI18nProvider(final List<TranslationProvider> providers) {
        this.providers = providers;
        this.providedLocales = this.providers.stream()
        	.flatMap(p -> p.getProvidedLocales().stream())
        	.collect(Collectors.toSet());

        LOG.debug("Initializing i18n with providers: {}", String.join(", ", providers.stream().map(l -> l.getClass().toString()).toList()));
    }

    @Override
    public List<Locale> getProvidedLocales() {
    	// In the filter below, the default bundle (Locale.ROOT) counts as English only when "en"
    	// is listed. For example, with languages [fi] and locales {ROOT, fi, en_US}, only fi is
    	// returned.
    	if (providedLanguages == null || providedLanguages.isEmpty()) {
    		return providedLocales.stream().toList();
    	}

        return providedLocales.stream()
            .filter(x -> (x.equals(Locale.ROOT) && providedLanguages.contains("en")) || providedLanguages.contains(x.getLanguage()))
            .toList();
    }

    /**
     * When translations are disabled, the raw key is returned even if parameters are given. A key
     * with no translation comes back from the providers unchanged and is still formatted.
     */
    public String getTranslation(final String key, final Locale locale, final Object... params) {
        if (disableTranslations) {
            return key;
        }

        final String value = getTranslationFromProviders(key, locale, params);
        // MessageFormat runs only when parameters are present. For example, "Hello {0}" with
        // ["Ann"] becomes "Hello Ann". Without parameters, quotes and braces in the text stay as
        // they are.
        if (params != null && params.length > 0) {
            return new MessageFormat(value, locale).format(params);
        }

        return value;
    }

    public String getTranslationFromProviders(final String key, final Locale locale, final Object... params) {
        // A key such as "fi_FI;menu.title". A cached provider is checked again with
        // hasTranslation, so an entry that no longer applies falls through to the full scan.
        final String cacheKey = locale.toString() + ";" + key;
        final TranslationProvider cachedProvider = providerCache.get(cacheKey);
        if (cachedProvider != null && cachedProvider.hasTranslation(key, locale)) {
        	return cachedProvider.getTranslation(key, locale);
        }

        LOG.trace("Getting translation for key \"{}\" and locale: {}", key, locale.toString());

        for (final TranslationProvider provider : providers) {
        	if (!providesLocale(provider, locale)) {
        		LOG.trace("\tSkipping {} because it doesn't provide the requested locale", provider.getClass());
        		continue;
        	}

            if (provider.hasTranslation(key, locale)) {
                providerCache.put(cacheKey, provider);
                return provider.getTranslation(key, locale);
            }
            else {
            	LOG.trace("\tSkipping {} because it doesn't have the translation key", provider.getClass());
            }
        }

        // Misses are not cached, so each repeated miss scans all providers again.
        return key;
    }

    /**
     * A provider qualifies if it lists the exact locale, has a default (ROOT) bundle, or lists any
     * locale with the same language. For example, a request for fi_FI matches a provider that
     * offers only fi.
     */
    private static boolean providesLocale(final TranslationProvider provider, final Locale locale) {
    	return provider.getProvidedLocales().contains(locale) || provider.getProvidedLocales().contains(Locale.ROOT)
    		|| provider.getProvidedLocales().stream().anyMatch(l -> l.getLanguage().equals(locale.getLanguage()));
    }

    /**
     * The cache is static, so this clears it for every instance.
     */
    public static void clearCache() {
        providerCache.clear();
    }
}
