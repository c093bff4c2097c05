/*
 * Implements chat and embedding calls against Bedrock through the injected connector, and is
 * registered only when configured as a provider. Chat serializes an ATitanChatRequest, then picks
 * a streaming or blocking response based on the prompt's "stream" property, and logs token usage
 * either way. Embedding vectors are requested one text per HTTP call. The higher-level embedding
 * methods go through an EmbeddingVectors cache built with this service, then persist the results
 * or search them via EmbeddingService.
 */
package fi.valnotia.ai.spring.provider.amazon;

import fi.valnotia.ai.spring.ApiResponseException;
import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.config.ApiConfigurationService;
import fi.valnotia.ai.spring.connector.AbstractConnector;
import fi.valnotia.ai.spring.connector.BedrockConnector;
import fi.valnotia.ai.spring.connector.GenericConnector;
import fi.valnotia.ai.spring.embedding.EmbeddingApi;
import fi.valnotia.ai.spring.embedding.EmbeddingCache;
import fi.valnotia.ai.spring.embedding.EmbeddingService;
import fi.valnotia.ai.spring.embedding.EmbeddingVectorApi;
import fi.valnotia.ai.spring.embedding.EmbeddingVectorRepository;
import fi.valnotia.ai.spring.embedding.EmbeddingVectors;
import fi.valnotia.ai.spring.embedding.entity.Embedding;
import fi.valnotia.ai.spring.embedding.model.EmbeddingData;
import fi.valnotia.ai.spring.log.TokenLogService;
import fi.valnotia.ai.spring.log.entity.Direction;
import fi.valnotia.ai.spring.log.entity.Modality;
import fi.valnotia.ai.spring.log.entity.TokenLog;
import fi.valnotia.ai.spring.log.entity.TokenLogRequest;
import fi.valnotia.ai.spring.log.entity.TokenType;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.provider.ConditionalOnProviderConfigured;
import fi.valnotia.ai.spring.provider.amazon.request.ATitanChatRequest;
import fi.valnotia.ai.spring.provider.amazon.request.ATitanEmbeddingRequest;
import fi.valnotia.ai.spring.provider.amazon.response.AResponse;
import fi.valnotia.ai.spring.provider.amazon.response.ATitanEmbeddingResponse;
import fi.valnotia.ai.spring.tokenizing.KnownTokenizers;
import fi.valnotia.ai.spring.tokenizing.Tokenizer;
import fi.valnotia.ai.spring.util.Json;
import fi.valnotia.basics.spring.lock.LockService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;

@Component
@ConditionalOnProviderConfigured(AmazonService.class)
@AbstractConnector.UseDefaultConnector(BedrockConnector.class)
public class AmazonService implements ChatApi, EmbeddingApi, EmbeddingVectorApi {

    private static final Logger LOG = LoggerFactory.getLogger(AmazonService.class);
    /**
     * Completion reasons that AmazonChatResponse.isSuccess treats as a successful finish.
     */
    public static final Set<String> FINISH_REASONS_OK = Set.of("FINISH", "FINISHED", "LENGTH", "STOP_CRITERIA_MET");

    private final GenericConnector connector;
    private final TokenLogService tokenLogService;
    private final EmbeddingService embeddingService;
    private final EmbeddingVectorRepository embeddingVectorRepository;
    private final LockService lockService;
    private final ApiConfigurationService apiConfigurationService;

    @Autowired
    public AmazonService(GenericConnector apiClient,
                         TokenLogService tokenLogService,
                         EmbeddingService embeddingService,
                         EmbeddingVectorRepository embeddingVectorRepository,
                         LockService lockService,
                         ApiConfigurationService apiConfigurationService) {
        this.connector = apiClient;
        this.tokenLogService = tokenLogService;
        this.embeddingService = embeddingService;
        this.embeddingVectorRepository = embeddingVectorRepository;
        this.lockService = lockService;
        this.apiConfigurationService = apiConfigurationService;
    }

    @Override
    public ChatResponse send(ChatPrompt prompt) {
        String body = Json.JSON_MAPPER.writeValueAsString(ATitanChatRequest.of(prompt));
        AbstractConnector.ApiRequestBuilder builder = connector.builder(AmazonService.class, prompt, ChatApi.class)
                .body(body);
        ChatResponse response;
        // A missing "stream" property means a blocking request.
        if (prompt.getBooleanProperty("stream").orElse(false)) {
            response = makeStreamingRequest(builder, prompt);
        } else {
            response = makeNonStreamingRequest(builder, prompt);
        }
        tokenLogService.logRequestTokenUsage(response);
        return response;
    }

    private AmazonStreamingChatResponse makeStreamingRequest(AbstractConnector.ApiRequestBuilder builder, ChatPrompt prompt) {
        AmazonStreamingChatResponse response = new AmazonStreamingChatResponse(prompt);
        // The response is returned right after the request is started; content arrives later
        // through the SSE consumer.
        builder.sendStreaming(response.sseConsumer(), createLogParameters("ChatRequest"));
        return response;
    }

    private AmazonChatResponse makeNonStreamingRequest(AbstractConnector.ApiRequestBuilder builder, ChatPrompt prompt) {
        try {
            AResponse chatResult = builder.send(createLogParameters("ChatRequest"), AResponse.class);
            return new AmazonChatResponse(prompt, chatResult);
        } catch (JacksonException e) {
            throw new ApiResponseException(e, "Failed parsing Amazon chat response");
        }
    }

    @Override
    public EmbeddingVectors createEmbeddingVectorCache(Model<EmbeddingApi> model, Duration timeout) {
        return new EmbeddingVectors(this, embeddingVectorRepository, lockService, model, timeout);
    }

    @Override
    public List<double[]> createEmbeddingVectorsInBatches(Model<EmbeddingApi> model, List<String> texts, Duration timeout) {
        if (texts.isEmpty()) {
            return Collections.emptyList();
        }
        // The token limit is the configured maximum, or 8192 when none is set, minus 50. For
        // example, with no configuration the limit is 8142, so a text counting 8200 tokens is
        // rejected.
        int maxTokens = apiConfigurationService.getMaxTokens(AmazonService.class, model.provider(), EmbeddingApi.class, model).orElse(8192) - 50;
        Tokenizer tokenizer = KnownTokenizers.getTokenizer(model);
        // No support for batches, but we need to at least check text length
        for (String text : texts) {
            if (text == null || text.isEmpty()) {
                throw new IllegalArgumentException("Cannot create embedding for empty string");
            }
            int tokenCount = tokenizer.countTokens(text);
            if (tokenCount > maxTokens) {
                throw new IllegalArgumentException("Text too long for embedding: tokenCount=%d, maxTokens=%d, textLength=%d".formatted(tokenCount, maxTokens, text.length()));
            }
        }
        return createEmbeddingVectorBatch(model, texts, timeout);
    }

    @Override
    public List<double[]> createEmbeddingVectorBatch(Model<EmbeddingApi> model, List<String> texts, Duration timeout) {
        if (texts.isEmpty()) {
            return Collections.emptyList();
        }
        List<double[]> result = new ArrayList<>(texts.size());
        for (String text : texts) {
            String body = Json.JSON_MAPPER.writeValueAsString(new ATitanEmbeddingRequest(text));
            try {
                ATitanEmbeddingResponse response = connector.builder(AmazonService.class, EmbeddingApi.class, model, Optional.of(timeout))
                        .body(body)
                        .send(createLogParameters("EmbeddingRequest"), ATitanEmbeddingResponse.class);
                result.add(response.embedding());
                // Token usage is logged per text after its vector is stored, and logging errors
                // never interrupt the loop.
                tryLogEmbeddingTokenUsage(model, response.inputTextTokenCount());
            } catch (JacksonException e) {
                // A parse failure stops the loop, and vectors already fetched for earlier texts
                // are discarded with it.
                throw new ApiResponseException(e, "Failed parsing Amazon Titan embedding response");
            }
        }
        return result;
    }

    @Override
    public void createEmbeddings(Model<EmbeddingApi> model, String type, Map<String, String> dataEntriesByIdentifier, Duration timeout) {
        // Vectors are computed first and then stored under Source.AMAZON together with the given
        // type.
        embeddingService.persistEmbeddings(createEmbeddingsInBatches(model, dataEntriesByIdentifier, timeout), Embedding.Source.AMAZON, model, type);
    }

    @Override
    public EmbeddingCache fetchEmbeddings(Model<EmbeddingApi> model, String type) {
        return embeddingService.fetchEmbeddings(model, type);
    }

    @Override
    public List<String> findMatches(String provider, String data, EmbeddingCache cache, int count, Duration timeout) {
        if (cache == null) {
            throw new ApiResponseException("Missing embedding cache");
        }
        // The query text is embedded as a single entry under the key "data", using the same path
        // as stored embeddings.
        Optional<EmbeddingData> embedding = createEmbeddingsInBatches(cache.getModel(), Collections.singletonMap("data", data), timeout)
                .stream()
                .findFirst();
        if (embedding.isEmpty()) {
            LOG.warn("Failed generating embedding for input");
            return Collections.emptyList();
        }
        return embeddingService.findClosestMatches(embedding.get(), cache, count)
                .stream()
                .map(Embedding::getData)
                .toList();
    }

    /**
     * The entries are copied to a list so the text list and the result loop see the same order.
     * Vectors are looked up by text value, so entries with identical text share one vector. A text
     * the cache does not return gets a null vector.
     */
    private List<EmbeddingData> createEmbeddingsInBatches(Model<EmbeddingApi> model, Map<String, String> dataEntriesByIdentifier, Duration timeout) {
        List<Map.Entry<String, String>> entries = new ArrayList<>(dataEntriesByIdentifier.entrySet());
        List<String> texts = entries.stream().map(Map.Entry::getValue).toList();
        Map<String, double[]> embeddings = createEmbeddingVectorCache(model, timeout).getEmbeddings(texts);
        List<EmbeddingData> result = new ArrayList<>(entries.size());
        for (Map.Entry<String, String> entry : entries) {
            result.add(new EmbeddingData(
                    entry.getKey(),
                    EmbeddingService.calculateHash(entry.getValue()),
                    entry.getValue(),
                    embeddings.get(entry.getValue())
            ));
        }
        return result;
    }

    private void tryLogEmbeddingTokenUsage(Model<EmbeddingApi> model, int tokenCount) {
        // Non-positive counts are skipped, so responses reporting no input tokens write no log
        // entry.
        if (tokenCount <= 0) {
            return;
        }
        try {
            tokenLogService.logTokenUsage(new TokenLogRequest(model, List.of(new TokenLog(
                    Modality.TEXT,
                    Direction.PROMPT,
                    TokenType.BASIC,
                    tokenCount
            ))));
        } catch (RuntimeException e) {
            LOG.warn("Failed logging embedding token usage", e);
        }
    }
}
