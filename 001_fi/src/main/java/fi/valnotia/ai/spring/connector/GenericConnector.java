/*
 * Turns a provider class, an api and optionally a model or provider name into a ready
 * ApiRequestBuilder. Each public builder resolves the endpoint parameters through
 * ApiConfigurationService together with the api type string, and all of them meet in the private
 * builder. That builder picks the connector bean in findConnector and has it create the request
 * builder. The connector choice reads the provider entries of LlmApiConfiguration and falls back
 * to an annotation on the provider class.
 */
package fi.valnotia.ai.spring.connector;

import fi.valnotia.ai.spring.Api;
import fi.valnotia.ai.spring.ApiResponseException;
import fi.valnotia.ai.spring.config.ApiConfigurationService;
import fi.valnotia.ai.spring.config.ApiEndpointParameters;
import fi.valnotia.ai.spring.config.LlmApiConfiguration;
import fi.valnotia.ai.spring.connector.AbstractConnector.ApiRequestBuilder;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.prompt.Prompt;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * Entry point of the provider services: finds the configured endpoint of a provider's api (model,
 * then api, then provider level) and the connector that sends to it, which is the provider's
 * connector-class if configured, else the one named by the service's
 * {@link AbstractConnector.UseDefaultConnector}.
 */
@Component
public class GenericConnector {

    private final ApiConfigurationService apiConfigurationService;
    private final LlmApiConfiguration llmApiConfiguration;
    /**
     * Every AbstractConnector bean Spring injects. findConnector searches this list, and the first
     * match wins.
     */
    private final List<AbstractConnector> connectors;

    public GenericConnector(ApiConfigurationService apiConfigurationService, LlmApiConfiguration llmApiConfiguration, List<AbstractConnector> connectors) {
        this.apiConfigurationService = apiConfigurationService;
        this.llmApiConfiguration = llmApiConfiguration;
        this.connectors = connectors;
    }

    /**
     * Model, provider name and timeout come from the prompt.
     */
    public ApiRequestBuilder builder(Class<?> providerClass, Prompt prompt, Class<? extends Api> api) {
        // With no model on the prompt, the endpoint is found by the prompt's provider name and the
        // builder carries no model. Connectors that need a model to build the address, such as
        // BedrockConnector, then throw.
        Model<?> model = prompt.model();
        if (model == null) {
            return builder(providerClass, ApiConfigurationService.parseApiType(api), prompt.getProvider(),
                    apiConfigurationService.getEndpointParameters(providerClass, prompt.getProvider(), api), Optional.empty(), prompt.timeout());
        }
        // With a model, the model's own provider is used and prompt.getProvider() is ignored.
        return builder(providerClass, api, model, prompt.timeout());
    }

    public ApiRequestBuilder builder(Class<?> providerClass, Class<? extends Api> api, Model<?> model, Optional<Duration> timeout) {
        // The model goes into the endpoint lookup and is also kept on the builder for connectors
        // that put it in the path.
        return builder(providerClass, ApiConfigurationService.parseApiType(api), model.provider(),
                apiConfigurationService.getEndpointParameters(providerClass, model.provider(), api, model), Optional.of(model), timeout);
    }

    public ApiRequestBuilder builder(Class<?> providerClass, Class<? extends Api> api, Model<?> model) {
        // No timeout is given, so the endpoint's configured timeout applies unless the builder's
        // timeout() is called.
        return builder(providerClass, api, model, Optional.empty());
    }

    public ApiRequestBuilder builder(Class<?> providerClass, Class<? extends Api> api, Optional<String> providerName) {
        // No model and no timeout. An empty providerName lets findConnector take the first
        // provider entry of this class that has the api.
        return builder(providerClass, ApiConfigurationService.parseApiType(api), providerName,
                apiConfigurationService.getEndpointParameters(providerClass, providerName, api), Optional.empty(), Optional.empty());
    }

    /**
     * For the apis without an Api interface, such as "file" and "vector".
     */
    public ApiRequestBuilder builder(Class<?> providerClass, String apiType, Optional<String> providerName) {
        // Same as the Api-class form, but the api type string is given directly instead of being
        // parsed from an interface.
        return builder(providerClass, apiType, providerName,
                apiConfigurationService.getEndpointParameters(providerClass, providerName, apiType), Optional.empty(), Optional.empty());
    }

    private ApiRequestBuilder builder(Class<?> providerClass, String apiType, Optional<String> providerName,
                                      ApiEndpointParameters endpoint, Optional<Model<?>> model, Optional<Duration> timeout) {
        // The chosen connector only creates the builder. The endpoint, model and timeout are fixed
        // on it here.
        return findConnector(providerClass, apiType, providerName).builder(endpoint, model, timeout);
    }

    /**
     * A configured connector-class wins over the class annotation. A configured name that matches
     * no bean throws rather than falling back. For example, take entries a (class X, apis chat)
     * and b (class X, apis chat and vector, connector-class BasicConnector): api vector with no
     * name skips a and takes BasicConnector.
     */
    private AbstractConnector findConnector(Class<?> providerClass, String apiType, Optional<String> providerName) {
        // The same provider entry as the endpoint lookup: the named one, else the first of the
        // class that has this api.
        Optional<String> connectorClass = llmApiConfiguration.providers().entrySet().stream()
                .filter(e -> providerName.map(e.getKey()::equals).orElse(true))
                .map(Map.Entry::getValue)
                .filter(p -> providerClass.getSimpleName().equals(p.providerClass()))
                .filter(p -> p.apis().containsKey(apiType))
                .findFirst()
                .map(LlmApiConfiguration.ProviderConfig::connectorClass);
        // A matching entry with a null connectorClass yields an empty Optional through map, and so
        // does no matching entry at all; both fall through to the annotation. getUserClass looks
        // through proxy subclasses, so a proxied bean still matches its own class name.
        if (connectorClass.isPresent()) {
            // Simple or fully qualified class name of a connector bean.
            return connectors.stream()
                    .filter(c -> connectorClass.get().equals(ClassUtils.getUserClass(c).getSimpleName())
                            || connectorClass.get().equals(ClassUtils.getUserClass(c).getName()))
                    .findFirst()
                    .orElseThrow(() -> new ApiResponseException("No connector %s for %s", connectorClass.get(), providerClass.getSimpleName()));
        }
        // UseDefaultConnector is not @Inherited, so it is found only when it sits on the provider
        // class itself.
        AbstractConnector.UseDefaultConnector defaultConnector = providerClass.getAnnotation(AbstractConnector.UseDefaultConnector.class);
        if (defaultConnector == null) {
            // Reached when neither the configuration nor the annotation names a connector.
            throw new ApiResponseException("No connector configured for %s", providerClass.getSimpleName());
        }
        // The match is on the exact class, so a subclass bean such as GoogleConnector does not
        // count as BasicConnector.
        return connectors.stream()
                .filter(c -> ClassUtils.getUserClass(c) == defaultConnector.value())
                .findFirst()
                .orElseThrow(() -> new ApiResponseException("No connector %s for %s", defaultConnector.value().getSimpleName(), providerClass.getSimpleName()));
    }
}
