/*
 * Binds the "llm" properties into a tree of providers, their APIs and those APIs' models, each
 * keyed by name, with url, port and headers at every one of those levels. Null maps of children
 * become empty, so callers can iterate without null checks.
 */
package fi.valnotia.ai.spring;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "llm")
public record LlmApiConfiguration(
        Map<String, ProviderConfig> providers
) {

    public LlmApiConfiguration {
        providers = ensureNonNull(providers);
    }

    /**
     * A null map becomes an immutable empty one, so any later put on it throws.
     */
    private static <K, V> Map<K, V> ensureNonNull(Map<K, V> map) {
        return map != null ? map : Map.of();
    }

    public record ProviderConfig(
            String providerClass,
            String url,
            Integer port,
            Map<String, String> headers,
            Map<String, ApiConfig> apis
    ) {
        /**
         * Only apis gets a default; headers and port may still be null.
         */
        public ProviderConfig {
            apis = ensureNonNull(apis);
        }
    }

    public record ApiConfig(
            String url,
            Integer port,
            Map<String, String> headers,
            Map<String, ModelConfig> models
    ) {
        public ApiConfig {
            models = ensureNonNull(models);
        }
    }

    public record ModelConfig(
            String url,
            Integer port,
            Map<String, String> headers
    ) {}
}
