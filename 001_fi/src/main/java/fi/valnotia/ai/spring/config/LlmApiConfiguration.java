/*
 * Binds settings under the llm prefix into nested records: providers by name, each with apis by
 * type, each with models by name. The url, port, timeout and headers can be set at each of these
 * three levels.
 */
package fi.valnotia.ai.spring.config;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "llm")
public record LlmApiConfiguration(Map<String, ProviderConfig> providers) {

    public LlmApiConfiguration {
        // Null maps become empty ones, so lookups can call get, containsKey and entrySet without
        // null checks; headers maps are left as bound.
        providers = ensureNonNull(providers);
    }

    private static <K, V> Map<K, V> ensureNonNull(Map<K, V> map) {
        return map != null ? map : Map.of();
    }

    public record ProviderConfig(String providerClass, String connectorClass, String url, Integer port, Integer timeoutMs, Map<String, String> headers, Map<String, ApiConfig> apis) {
        public ProviderConfig {
            apis = ensureNonNull(apis);
        }
    }

    public record ApiConfig(String url, Integer port, Integer timeoutMs, Map<String, String> headers, Map<String, ModelConfig> models) {
        public ApiConfig {
            models = ensureNonNull(models);
        }
    }

    public record ModelConfig(String url, Integer port, Integer timeoutMs, Map<String, String> headers, Integer maxTokens) {
    }

}
