/*
 * Finds the headers, URL, port and timeout to call for a provider class, an optional provider
 * name, an api type and a model, and caches each result. Public overloads turn an Api interface
 * into a snake-case type name and use a model named "default" when none is given. All routes meet
 * in the private lookup, which fills a static ConcurrentHashMap the first time a key is requested.
 * Provider lookup scans the configured providers for the first whose class name and api list
 * match. A separate path reads a model's max-token setting without caching.
 */
package fi.valnotia.ai.spring.config;

import fi.valnotia.ai.spring.Api;
import fi.valnotia.ai.spring.ApiResponseException;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.utils.NullSafetyUtils;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Resolves endpoint parameters for an api from the configured providers.
 * Model level settings override api level settings, which override provider level settings.
 */
@Service
public class ApiConfigurationService {
    /**
     * Static, so every instance of the service shares one cache for the life of the class; entries
     * are never removed here, so a key keeps the settings resolved on its first lookup.
     */
    private static final Map<ApiConfigurationCacheKey, ApiEndpointParameters> MODEL_PARAMETERS = new ConcurrentHashMap<>();
    /**
     * Used when callers pass no model; its name "default" is looked up among the api's models like
     * any other name.
     */
    private static final Model<?> DEFAULT = new Model<>("default");

    private final LlmApiConfiguration llmApiConfiguration;

    @Autowired
    public ApiConfigurationService(LlmApiConfiguration llmApiConfiguration) {
        this.llmApiConfiguration = llmApiConfiguration;
    }

    private ApiEndpointParameters getEndpointParameters(Class<?> providerClass, Optional<String> providerName,  String apiType, Model<?> model) {
        ApiConfigurationCacheKey key = new ApiConfigurationCacheKey(providerClass, providerName, apiType, model.name());
        // computeIfAbsent runs fetchModelConfig once per key; if that throws, nothing is stored
        // and the next call tries again.
        return MODEL_PARAMETERS.computeIfAbsent(key, this::fetchModelConfig);
    }

    public ApiEndpointParameters getEndpointParameters(Class<?> providerClass, Optional<String> providerName,  Class<? extends Api> api, Model<?> model) {
        String apiType = parseApiType(api);
        return getEndpointParameters(providerClass, providerName, apiType, model);
    }

    public ApiEndpointParameters getEndpointParameters(Class<?> providerClass, Optional<String> providerName, Class<? extends Api> api) {
        return getEndpointParameters(providerClass, providerName, api, DEFAULT);
    }

    public ApiEndpointParameters getEndpointParameters(Class<?> providerClass, Optional<String> providerName,  String apiType) {
        return getEndpointParameters(providerClass, providerName, apiType, DEFAULT);
    }

    public static String parseApiType(Class<? extends Api> api) {
        // The trailing "Api" is dropped, an underscore goes between each lowercase-then-uppercase
        // pair, then everything is lowercased: CompletionApi becomes "completion", and a name like
        // ChatCompletionApi becomes "chat_completion".
        return api.getSimpleName()
                .replaceFirst("Api$", "")
                .replaceAll("(?<=[a-z])(?=[A-Z])", "_")
                .toLowerCase();
    }

    private ApiEndpointParameters fetchModelConfig(ApiConfigurationCacheKey key) {
        var providerConfig = getProviderConfig(key.providerClass, key.apiType, key.providerName);
        // The chosen provider is one whose apis map contains this type, so the api entry is
        // present here.
        var apiConfig = providerConfig.apis().get(key.apiType);
        var modelConfig = Optional.ofNullable(apiConfig.models().get(key.modelName));

        // Arguments run from model to api to provider, matching the override order, with an empty
        // map last when no level sets headers.
        Map<String, String> headers = NullSafetyUtils.denull(
                modelConfig.map(LlmApiConfiguration.ModelConfig::headers).orElse(null),
                apiConfig.headers(),
                providerConfig.headers(),
                Map.of()
        );
        String urlString = NullSafetyUtils.denull(
                modelConfig.map(LlmApiConfiguration.ModelConfig::url).orElse(null),
                apiConfig.url(),
                providerConfig.url()
        );
        Integer port = NullSafetyUtils.denull(
                modelConfig.map(LlmApiConfiguration.ModelConfig::port).orElse(null),
                apiConfig.port(),
                providerConfig.port()
        );
        // 30000 ms, thirty seconds, is the last argument, used when no level sets a timeout.
        Duration timeout = Duration.ofMillis(NullSafetyUtils.denull(
                modelConfig.map(LlmApiConfiguration.ModelConfig::timeoutMs).orElse(null),
                apiConfig.timeoutMs(),
                providerConfig.timeoutMs(),
                30000
        ));

        // The URL has no literal fallback, so a chain with no url at any level fails here instead
        // of producing parameters with a null base URI.
        if (urlString == null) {
            throw new ApiResponseException("The API connection for %s has not been initialized correctly".formatted(key));
        }

        return new ApiEndpointParameters(headers, urlString, Optional.ofNullable(port), timeout);
    }

    /**
     * Reads maxTokens only from the model level and is not cached; it yields empty rather than
     * throwing when the provider, api or model entry is absent.
     */
    public Optional<Integer> getMaxTokens(Class<?> providerClass, Optional<String> providerName, Class<? extends Api> api, Model<?> model) {
        return tryGetProviderConfig(providerClass, parseApiType(api), providerName)
                .map(p -> p.apis().get(parseApiType(api)))
                .map(a -> a.models().get(model.name()))
                .map(LlmApiConfiguration.ModelConfig::maxTokens);
    }

    private LlmApiConfiguration.ProviderConfig getProviderConfig(Class<?> providerClass, String apiType, Optional<String> providerName) {
        return tryGetProviderConfig(providerClass, apiType, providerName)
                .orElseThrow(() -> new IllegalArgumentException("No matching provider for %s with %s found for api %s".formatted(
                        providerClass.getSimpleName(),
                        providerName.map("name %s"::formatted).orElse("any name"),
                        apiType
                )));
    }

    private Optional<LlmApiConfiguration.ProviderConfig> tryGetProviderConfig(Class<?> providerClass, String apiType, Optional<String> providerName) {
        // With a provider name, only the entry under that key can match; without one, providers
        // are checked in map iteration order and the first match wins. The providerClass setting
        // is compared with the simple class name, not the fully qualified one.
        return llmApiConfiguration.providers().entrySet().stream()
                .filter(e -> providerName.map(e.getKey()::equals).orElse(true))
                .map(Map.Entry::getValue)
                .filter(e -> providerClass.getSimpleName().equals(e.providerClass()))
                .filter(p -> p.apis().containsKey(apiType))
                .findFirst();
    }

    /**
     * Equality covers all four parts, so the same model under a different provider name or api
     * type is cached separately.
     */
    private record ApiConfigurationCacheKey(Class<?> providerClass, Optional<String> providerName, String apiType, String modelName) {
    }

}
