/*
 * Acts as the primary bean for every API interface it implements and forwards each call to a
 * concrete provider bean. At construction it joins the configured providers with the injected
 * beans by simple class name. Each call then passes through getProvider. That method uses the
 * provider name from the prompt, model or argument if one is given. Otherwise it uses the first
 * registered provider that implements the requested interface. The name-to-bean map is filled once
 * and only read afterwards.
 */
package fi.valnotia.ai.spring.provider;

import fi.valnotia.ai.spring.Api;
import fi.valnotia.ai.spring.batch.AbstractBatchApiCompletionHandler;
import fi.valnotia.ai.spring.batch.BatchApi;
import fi.valnotia.ai.spring.batch.BatchApiProvider;
import fi.valnotia.ai.spring.batch.BatchRequest;
import fi.valnotia.ai.spring.batch.BatchStatus;
import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.completion.CompletionApi;
import fi.valnotia.ai.spring.completion.CompletionResponse;
import fi.valnotia.ai.spring.completion.prompt.CompletionPrompt;
import fi.valnotia.ai.spring.config.LlmApiConfiguration;
import fi.valnotia.ai.spring.embedding.EmbeddingApi;
import fi.valnotia.ai.spring.embedding.EmbeddingCache;
import fi.valnotia.ai.spring.embedding.EmbeddingVectorApi;
import fi.valnotia.ai.spring.embedding.EmbeddingVectors;
import fi.valnotia.ai.spring.image.ImageApi;
import fi.valnotia.ai.spring.image.ImageResponse;
import fi.valnotia.ai.spring.image.prompt.ImageGenerationPrompt;
import fi.valnotia.ai.spring.image.prompt.ImageVariationPrompt;
import fi.valnotia.ai.spring.model.Model;

import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * Will dispatch API calls depending on provider specified in {@link ChatPrompt}, otherwise defaults
 * to first provider that implements the given API.
 */
@Primary
@Component
public class GenericProvider implements BatchApi, BatchApiProvider, ChatApi, CompletionApi, EmbeddingApi, EmbeddingVectorApi, ImageApi {

    // We explicitly want to preserve provider order, so we can choose first configured provider which implements given API
    private final Map<String, Object> providersByName;

    /**
     * Builds the name-to-bean map from the configuration, so only providers that are both
     * configured and backed by a bean can be dispatched to.
     */
    public GenericProvider(LlmApiConfiguration llmApiConfiguration, List<Api> apiProviders, List<BatchApiProvider> batchApiProviders) {
        Map<String, Object> providersByClassName = new HashMap<>();
        // Beans are keyed by simple class name, because the configuration refers to providers by
        // that string. A later bean with the same simple name replaces an earlier one, and batch
        // providers are put after API providers.
        apiProviders.forEach(p -> providersByClassName.put(p.getClass().getSimpleName(), p));
        batchApiProviders.forEach(p -> providersByClassName.put(p.getClass().getSimpleName(), p));
        providersByName = new LinkedHashMap<>();
        // Registration order follows the iteration order of the configured providers map, and that
        // order decides the default choice in getProvider.
        for (Map.Entry<String, LlmApiConfiguration.ProviderConfig> entry : llmApiConfiguration.providers().entrySet()) {
            Object provider = providersByClassName.get(entry.getValue().providerClass());
            // A configured entry whose providerClass matches no bean is skipped silently, so
            // naming it later in a prompt makes getProvider fail.
            if (provider != null) {
                providersByName.put(entry.getKey(), provider);
            }
        }
    }

    @Override
    public ChatResponse send(ChatPrompt prompt) {
        return getProvider(ChatApi.class, prompt.getProvider()).send(prompt);
    }

    @Override
    public CompletionResponse send(CompletionPrompt prompt) {
        return getProvider(CompletionApi.class, prompt.getProvider()).send(prompt);
    }

    @Override
    public void createEmbeddings(Model<EmbeddingApi> model, String type, Map<String, String> dataEntriesByIdentifier, Duration timeout) {
        getProvider(EmbeddingApi.class, model.provider()).createEmbeddings(model, type, dataEntriesByIdentifier, timeout);
    }

    @Override
    public EmbeddingCache fetchEmbeddings(Model<EmbeddingApi> model, String type) {
        return getProvider(EmbeddingApi.class, model.provider()).fetchEmbeddings(model, type);
    }

    @Override
    public List<String> findMatches(String provider, String data, EmbeddingCache cache, int count, Duration timeout) {
        // A null provider string becomes an empty Optional, which selects the first provider
        // implementing EmbeddingApi. The original string is still passed on unchanged.
        return getProvider(EmbeddingApi.class, Optional.ofNullable(provider)).findMatches(provider, data, cache, count, timeout);
    }

    @Override
    public List<double[]> createEmbeddingVectorBatch(Model<EmbeddingApi> model, List<String> texts, Duration timeout) {
        return getProvider(EmbeddingVectorApi.class, model.provider()).createEmbeddingVectorBatch(model, texts, timeout);
    }

    @Override
    public List<double[]> createEmbeddingVectorsInBatches(Model<EmbeddingApi> model, List<String> texts, Duration timeout) {
        return getProvider(EmbeddingVectorApi.class, model.provider()).createEmbeddingVectorsInBatches(model, texts, timeout);
    }

    @Override
    public EmbeddingVectors createEmbeddingVectorCache(Model<EmbeddingApi> model, Duration timeout) {
        return getProvider(EmbeddingVectorApi.class, model.provider()).createEmbeddingVectorCache(model, timeout);
    }

    @Override
    public ImageResponse send(ImageGenerationPrompt prompt) {
        return getProvider(ImageApi.class, prompt.getProvider()).send(prompt);
    }

    @Override
    public ImageResponse send(ImageVariationPrompt prompt) {
        return getProvider(ImageApi.class, prompt.getProvider()).send(prompt);
    }

    @Override
    public BatchRequest createBatchRequest(Class<? extends AbstractBatchApiCompletionHandler> handler, Model<ChatApi> model) {
        // Dispatch here uses BatchApi, while submit, parseResponse, getStatus, fetchResponses and
        // cleanup look up a BatchApiProvider.
        return getProvider(BatchApi.class, model.provider()).createBatchRequest(handler, model);
    }

    @Override
    public BatchStatus submit(BatchRequest request) {
        return getProvider(BatchApiProvider.class, request.getModel().provider()).submit(request);
    }

    @Override
    public ChatResponse parseResponse(String responseBody, Model<ChatApi> model) {
        return getProvider(BatchApiProvider.class, model.provider()).parseResponse(responseBody, model);
    }

    @Override
    public BatchStatus getStatus(String batchId, Optional<String> provider) {
        return getProvider(BatchApiProvider.class, provider).getStatus(batchId, provider);
    }

    @Override
    public Stream<Map.Entry<String, String>> fetchResponses(String batchId, Optional<String> provider) {
        return getProvider(BatchApiProvider.class, provider).fetchResponses(batchId, provider);
    }

    @Override
    public void cleanup(String batchId, Optional<String> provider) {
        getProvider(BatchApiProvider.class, provider).cleanup(batchId, provider);
    }

    /**
     * Resolves the bean for an interface. An explicit name must exist and that bean must implement
     * the interface; if not, there is no fallback to other providers. With no name, the first
     * matching provider in registration order wins. For example, with "a" mapped to a chat-only
     * bean and "b" to a bean implementing ChatApi and EmbeddingApi, an embedding call without a
     * name goes to "b".
     */
    private <T> T getProvider(Class<T> api, Optional<String> providerName) {
        Optional<Object> provider;
        if (providerName.isPresent()) {
            // An unknown name yields null from the map, so map produces an empty Optional and the
            // call falls through to the exception below.
            provider = providerName.map(providersByName::get)
                    .filter(p -> api.isAssignableFrom(p.getClass()));
        } else {
            provider = providersByName.values()
                    .stream()
                    .filter(p -> api.isAssignableFrom(p.getClass()))
                    .findFirst();
        }
        // The message shows "any" when no name was given, for example "Could not find any provider
        // for ImageApi".
        Object result = provider
                .orElseThrow(() -> new IllegalArgumentException("Could not find %s provider for %s".formatted(providerName.orElse("any"), api.getSimpleName())));
        return api.cast(result);
    }
}
