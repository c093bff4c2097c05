/*
 * Adapts the OpenAI HTTP API to the library's chat, completion, embedding, image and assistant
 * interfaces, and adds calls for files, vector stores, threads and runs. Each call builds a JSON
 * or multipart body, takes a request builder from the shared GenericConnector keyed by
 * OpenAiService.class and an API type or endpoint name, sends it with log parameters and wraps the
 * parsed result in a response object. Rate-limit headers are captured through a header consumer
 * while the request runs. Embeddings pass through an EmbeddingVectors cache before being persisted
 * by EmbeddingService. Long-running vector store and assistant run operations are polled until
 * they leave their in-progress states.
 */
package fi.valnotia.ai.spring.provider.openai;

import fi.valnotia.ai.spring.ApiResponseException;
import fi.valnotia.ai.spring.assistant.Assistant;
import fi.valnotia.ai.spring.assistant.AssistantApi;
import fi.valnotia.ai.spring.assistant.AssistantPrompt;
import fi.valnotia.ai.spring.assistant.AssistantResponse;
import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.completion.CompletionApi;
import fi.valnotia.ai.spring.completion.CompletionResponse;
import fi.valnotia.ai.spring.completion.prompt.CompletionPrompt;
import fi.valnotia.ai.spring.config.ApiConfigurationService;
import fi.valnotia.ai.spring.connector.AbstractConnector;
import fi.valnotia.ai.spring.connector.BasicConnector;
import fi.valnotia.ai.spring.connector.GenericConnector;
import fi.valnotia.ai.spring.embedding.EmbeddingApi;
import fi.valnotia.ai.spring.embedding.EmbeddingCache;
import fi.valnotia.ai.spring.embedding.EmbeddingService;
import fi.valnotia.ai.spring.embedding.EmbeddingVectorApi;
import fi.valnotia.ai.spring.embedding.EmbeddingVectorRepository;
import fi.valnotia.ai.spring.embedding.EmbeddingVectors;
import fi.valnotia.ai.spring.embedding.entity.Embedding;
import fi.valnotia.ai.spring.embedding.model.EmbeddingData;
import fi.valnotia.ai.spring.file.AiFile;
import fi.valnotia.ai.spring.image.ImageApi;
import fi.valnotia.ai.spring.image.ImagePrompt;
import fi.valnotia.ai.spring.image.ImageResponse;
import fi.valnotia.ai.spring.image.prompt.ImageGenerationPrompt;
import fi.valnotia.ai.spring.image.prompt.ImageVariationPrompt;
import fi.valnotia.ai.spring.log.TokenLogService;
import fi.valnotia.ai.spring.log.entity.Direction;
import fi.valnotia.ai.spring.log.entity.Modality;
import fi.valnotia.ai.spring.log.entity.TokenLog;
import fi.valnotia.ai.spring.log.entity.TokenLogRequest;
import fi.valnotia.ai.spring.log.entity.TokenType;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.model.OpenAi;
import fi.valnotia.ai.spring.provider.ConditionalOnProviderConfigured;
import fi.valnotia.ai.spring.provider.openai.response.ODeleteObject;
import fi.valnotia.ai.spring.provider.openai.response.ORateLimitHeaders;
import fi.valnotia.ai.spring.provider.openai.response.OUsage;
import fi.valnotia.ai.spring.provider.openai.response.assistants.OAssistantResult;
import fi.valnotia.ai.spring.provider.openai.response.assistants.OTool;
import fi.valnotia.ai.spring.provider.openai.response.chat.OChatResult;
import fi.valnotia.ai.spring.provider.openai.response.completions.OCompletionResult;
import fi.valnotia.ai.spring.provider.openai.response.embeddings.OEmbedding;
import fi.valnotia.ai.spring.provider.openai.response.embeddings.OEmbeddingsResult;
import fi.valnotia.ai.spring.provider.openai.response.files.OFile;
import fi.valnotia.ai.spring.provider.openai.response.images.OImageResult;
import fi.valnotia.ai.spring.provider.openai.response.threads.OMessageDelta;
import fi.valnotia.ai.spring.provider.openai.response.threads.ORunThread;
import fi.valnotia.ai.spring.provider.openai.response.threads.OThread;
import fi.valnotia.ai.spring.provider.openai.response.threads.OThreadMessage;
import fi.valnotia.ai.spring.provider.openai.response.threads.OThreadMessageList;
import fi.valnotia.ai.spring.provider.openai.response.vectors.OVectorStore;
import fi.valnotia.ai.spring.provider.openai.response.vectors.OVectorStoreFile;
import fi.valnotia.ai.spring.tokenizing.KnownTokenizers;
import fi.valnotia.ai.spring.util.Json;
import fi.valnotia.ai.spring.util.MultiPartBodyPublisher;
import fi.valnotia.ai.spring.util.Ref;
import fi.valnotia.ai.spring.util.SseUtils;
import fi.valnotia.basics.spring.http.SseSubscriber;
import fi.valnotia.basics.spring.lock.LockService;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;

/**
 * Registered as a bean only when this provider is configured, and uses BasicConnector by default;
 * one instance serves all six implemented APIs, so every method shares the same connector and
 * services.
 */
@Component
@ConditionalOnProviderConfigured(OpenAiService.class)
@AbstractConnector.UseDefaultConnector(BasicConnector.class)
public class OpenAiService implements ChatApi, CompletionApi, EmbeddingApi, EmbeddingVectorApi, ImageApi, AssistantApi {

    private static final Logger LOG = LoggerFactory.getLogger(OpenAiService.class);

    /**
     * Pairs a caller's identifier with its text so createEmbeddingsInBatches can send only the
     * texts and then match each returned vector back to its identifier in the original order.
     */
    private record EmbeddingBatchEntry(String identifier, String data) {
        public static EmbeddingBatchEntry ofIdentifierKeyedEntry(Map.Entry<String, String> entry) {
            return new EmbeddingBatchEntry(entry.getKey(), entry.getValue());
        }
    }

    public static final String USE_DEVELOPER_MESSAGE = "use-developer-message";
    /**
     * Prompt property read in send(ImageVariationPrompt): true routes the request to the
     * "variations" endpoint, while false or absent routes it to "edits".
     */
    public static final String USE_VARIATIONS_API = "use-variations-api";

    static final Set<String> FINISH_REASONS_OK = Set.of("stop", "tool_calls");

    /**
     * Run states after which the run is still working.
     */
    private static final Set<String> RUN_STATES_IN_PROGRESS = Set.of("queued", "in_progress", "cancelling");


    /**
     * Builds every HTTP request in this class; the endpoint, model and timeout are resolved from
     * the arguments passed to its builder methods.
     */
    private final GenericConnector connector;
    private final EmbeddingService embeddingService;
    private final LockService lockService;
    private final EmbeddingVectorRepository embeddingVectorRepository;
    private final ApiConfigurationService apiConfigurationService;
    private final TokenLogService tokenLogService;

    @Autowired
    public OpenAiService(EmbeddingService embeddingService, LockService lockService, EmbeddingVectorRepository embeddingVectorRepository, ApiConfigurationService apiConfigurationService, GenericConnector connector, TokenLogService tokenLogService) {
        this.embeddingService = embeddingService;
        this.lockService = lockService;
        this.embeddingVectorRepository = embeddingVectorRepository;
        this.connector = connector;
        this.apiConfigurationService = apiConfigurationService;
        this.tokenLogService = tokenLogService;
    }

    /**
     * The "stream" property picks the streaming or blocking path. Token usage is logged on both
     * paths right after the request call returns, before the response is handed back.
     */
    @Override
    public ChatResponse send(ChatPrompt prompt) {
        String body = OpenAiRequestGenerator.generate(prompt);
        var builder = connector.builder(OpenAiService.class, prompt, ChatApi.class).body(body);

        ChatResponse response;
        if (prompt.getBooleanProperty("stream").orElse(false))
            response = makeStreamingRequest(builder, prompt);
        else
            response = makeNonStreamingRequest(builder, prompt);
        tokenLogService.logRequestTokenUsage(response);
        return response;
    }

    /**
     * Sends a raw OpenAI chat request with a JSON body, bypassing generation from the prompt
     */
    public HttpResponse<String> sendRaw(Model<ChatApi> model, Optional<String> providerName, Duration timeout, String messageType, String body) throws IOException, InterruptedException {
        // Returns the HTTP response as it is, with no status check and no JSON parsing, so the
        // caller must handle error statuses; the given timeout is always applied.
        return connector.builder(OpenAiService.class, ChatApi.class, model, Optional.of(timeout)).body(body).sendRaw(createLogParameters(messageType), HttpResponse.BodyHandlers.ofString());
    }

    @Override
    public CompletionResponse send(CompletionPrompt prompt) {
        String body = OpenAiRequestGenerator.generate(prompt);
        var builder = connector.builder(OpenAiService.class, prompt, CompletionApi.class).body(body);
        // The builder is already prepared, but a streaming completion prompt fails here before
        // anything is sent.
        if (prompt.getBooleanProperty("stream").orElse(false))
            throw new ApiResponseException("Streaming completions are not supported for completion prompts");
        else
            return makeNonStreamingCompletionResponse(builder, prompt);
    }

    @Override
    public ImageResponse send(ImageGenerationPrompt prompt) {
        String body = OpenAiRequestGenerator.generate(prompt);
        // The "generations" segment is appended to the configured image endpoint; variations use
        // "variations" or "edits" instead.
        var builder = connector.builder(OpenAiService.class, prompt, ImageApi.class)
                .prepareUri("generations").body(body);
        return generateImageRequest(builder, prompt);
    }

    @Override
    public ImageResponse send(ImageVariationPrompt prompt) {
        MultiPartBodyPublisher body = OpenAiRequestGenerator.generate(prompt);
        String api = prompt.getBooleanProperty(USE_VARIATIONS_API).orElse(false) ? "variations" : "edits";
        // The content type must carry the same boundary string the multipart publisher used to
        // write the parts, or the server cannot split the body.
        var builder = connector.builder(OpenAiService.class, prompt, ImageApi.class)
                .prepareUri(api).contentType("multipart/form-data; boundary=" + body.getBoundary()).body(body.asByteArray());
        return generateImageRequest(builder, prompt);
    }

    /**
     * Shared by generation and variation requests. The prompt's runtime type picks the log name,
     * and Jackson failures become ApiResponseException.
     */
    private OpenAiImageResponse generateImageRequest(AbstractConnector.ApiRequestBuilder builder, ImagePrompt prompt) {
        try {
            // A lambda cannot assign a local variable, so the header consumer writes into this
            // holder; it stays empty, and the response gets null, if the consumer is never called.
            Ref<ORateLimitHeaders> rateLimitHeaders = new Ref<>();
            OImageResult imageResult = builder
                    .responseHeadersConsumer(h -> rateLimitHeaders.set(ORateLimitHeaders.fromHttpHeaders(h)))
                    .send(createLogParameters(prompt instanceof ImageGenerationPrompt ? "ImageGenerationRequest" : "ImageVariationRequest"), OImageResult.class);
            return new OpenAiImageResponse(prompt, imageResult, rateLimitHeaders.get());
        } catch (JacksonException e) {
            throw new ApiResponseException(e, "Failed OpenAi image request");
        }
    }

    /**
     * The response object exists before sending so that both the header consumer and the SSE
     * consumer can feed it; the caller receives this same object when sendStreaming returns.
     */
    private OpenAiStreamingChatResponse makeStreamingRequest(AbstractConnector.ApiRequestBuilder builder, ChatPrompt prompt) {
        OpenAiStreamingChatResponse response = new OpenAiStreamingChatResponse(prompt);
        builder.responseHeadersConsumer(h -> response.addRateLimitHeaders(ORateLimitHeaders.fromHttpHeaders(h)));
        builder.sendStreaming(response.sseConsumer(), createLogParameters("ChatRequest"));
        return response;
    }

    private OpenAiChatResponse makeNonStreamingRequest(AbstractConnector.ApiRequestBuilder builder, ChatPrompt prompt) {
        try {
            // Same holder pattern as the image request: the headers seen during send are attached
            // to the parsed chat result.
            var rateLimitHeadersRef = new Ref<ORateLimitHeaders>();
            builder.responseHeadersConsumer(h -> rateLimitHeadersRef.set(ORateLimitHeaders.fromHttpHeaders(h)));
            OChatResult chatResult = builder.send(createLogParameters("ChatRequest"), OChatResult.class);
            return new OpenAiChatResponse(prompt, chatResult, rateLimitHeadersRef.get());
        } catch (JacksonException e) {
            throw new ApiResponseException(e, "Failed parsing OpenAI response");
        }
    }

    private OpenAiCompletionResponse makeNonStreamingCompletionResponse(AbstractConnector.ApiRequestBuilder builder, CompletionPrompt prompt) {
        try {
            var rateLimitHeaders = new Ref<ORateLimitHeaders>();
            builder.responseHeadersConsumer(h -> rateLimitHeaders.set(ORateLimitHeaders.fromHttpHeaders(h)));
            OCompletionResult completionResult = builder.send(createLogParameters("CompletionRequest"), OCompletionResult.class);
            return new OpenAiCompletionResponse(prompt, completionResult, rateLimitHeaders.get());
        } catch (JacksonException e) {
            throw new ApiResponseException(e, "Failed non-streaming OpenAI completion request");
        }
    }


    /**
     * Each call builds a new EmbeddingVectors over the shared repository and lock service, passing
     * this service as the API it uses.
     */
    @Override
    public EmbeddingVectors createEmbeddingVectorCache(Model<EmbeddingApi> model, Duration timeout) {
        return new EmbeddingVectors(this, embeddingVectorRepository, lockService, model, timeout);
    }

    @Override
    public void createEmbeddings(Model<EmbeddingApi> model, String type, Map<String, String> dataEntriesByIdentifier, Duration timeout) {
        // Vectors are computed first, then persisted together with source OPEN_AI, the model and
        // the caller's type label.
        embeddingService.persistEmbeddings(createEmbeddingsInBatches(model, dataEntriesByIdentifier, timeout), Embedding.Source.OPEN_AI, model, type);
    }

    @Override
    public EmbeddingCache fetchEmbeddings(Model<EmbeddingApi> model, String type) {
        return embeddingService.fetchEmbeddings(model, type);
    }

    @Override
    public List<String> findMatches(String provider, String data, EmbeddingCache cache, int count, Duration timeout) {
        // A null cache is rejected because its model decides which embedding model encodes the
        // query text.
        if(cache == null)
            throw new ApiResponseException("Missing embedding cache");
        // The query text is wrapped as a one-entry map under the key "data" so it can reuse the
        // batch path; only the first result is used.
        Optional<EmbeddingData> embedding = createEmbeddingsInBatches(cache.getModel(), Collections.singletonMap("data", data), timeout)
                .stream().findFirst();
        if(embedding.isEmpty()) {
            LOG.warn("Failed generating embedding for input");
            return Collections.emptyList();
        }

        // Matches are returned as their stored text, ordered as findClosestMatches returns them
        // and limited by count.
        return embeddingService.findClosestMatches(embedding.get(), cache, count).stream().map(Embedding::getData).toList();
    }

    public OFile uploadFile(String provider, AiFile file) {
        MultiPartBodyPublisher body = OpenAiRequestGenerator.generate(file);
        try {
            // The provider name may be null, which becomes an empty Optional for endpoint lookup.
            return connector.builder(OpenAiService.class, "file", Optional.ofNullable(provider))
                    .contentType("multipart/form-data; boundary=" + body.getBoundary()).body(body.asByteArray())
                    .send(createLogParameters("UploadFileRequest"), OFile.class);
        } catch (JacksonException e) {
            throw new ApiResponseException(e, "Failed uploading file.");
        }
    }

    public byte[] retrieveFileContent(String provider, String fileId) {
        try {
            HttpResponse<byte[]> httpResponse = connector.builder(OpenAiService.class, "file", Optional.ofNullable(provider)).prepareUri(fileId, "content")
                    .sendRaw(createLogParameters("RetrieveFileContentRequest"), HttpResponse.BodyHandlers.ofByteArray());
            // Only status 200 counts as success; any other status, including other 2xx codes,
            // throws with the status code in the message.
            if(httpResponse.statusCode() != 200)
                throw new ApiResponseException("Failed retrieve file content request. HTTP status %d.", httpResponse.statusCode());
            return httpResponse.body();
        } catch (IOException e) {
            throw new ApiResponseException(e, "Failed retrieve file content request");
        } catch (InterruptedException e) {
            throw new ApiResponseException(e, "Interrupted while making retrieve file content request");
        }
    }

    public ODeleteObject deleteFile(String provider, String fileId) {
        try {
            return connector.builder(OpenAiService.class, "file", Optional.ofNullable(provider)).prepareUri(fileId).method(HttpMethod.DELETE)
                    .send(createLogParameters("DeleteFileRequest"), ODeleteObject.class);
        } catch (JacksonException e) {
            throw new ApiResponseException(e, "Failed delete file request");
        }
    }

    public OVectorStore createVectorStore(String provider, List<String> fileIds) {
        try {
            // A null list yields the body "{}", which creates a store with no files; a non-null
            // list is sent under "file_ids".
            String body = Json.JSON_MAPPER.writeValueAsString(fileIds != null ? Map.of("file_ids", fileIds) : Map.of());
            OVectorStore vectorStore = connector.builder(OpenAiService.class, "vector", Optional.ofNullable(provider))
                    .addHeader("OpenAI-Beta", "assistants=v2")
                    .body(body).send(createLogParameters("CreateVectorStoreRequest"), OVectorStore.class);
            // Blocks until polling reports the store as completed and returns that polled state
            // rather than the creation response.
            return waitUntilVectorStoreIsReady(provider, vectorStore.id());
        } catch (JacksonException e) {
            throw new ApiResponseException(e, "Failed creating vector store");
        }
    }

    public OVectorStore retrieveVectorStore(String provider, String vectorStoreId) {
        try {
            // Also called repeatedly by waitUntilVectorStoreIsReady, once per polling step.
            return connector.builder(OpenAiService.class, "vector", Optional.ofNullable(provider)).addHeader("OpenAI-Beta", "assistants=v2").prepareUri(vectorStoreId)
                    .send(createLogParameters("RetrieveVectorStoreRequest"), OVectorStore.class);
        } catch (JacksonException e) {
            throw new ApiResponseException(e, "Failed retrieving vector store");
        }
    }

    public ODeleteObject deleteVectorStore(String provider, String vectorStoreId) {
        try {
            return connector.builder(OpenAiService.class, "vector", Optional.ofNullable(provider)).addHeader("OpenAI-Beta", "assistants=v2").prepareUri(vectorStoreId).method(HttpMethod.DELETE)
                    .send(createLogParameters("DeleteVectorStoreRequest"), ODeleteObject.class);
        } catch (JacksonException e) {
            throw new ApiResponseException(e, "Failed delete vector store request");
        }
    }

    public ODeleteObject deleteVectorStoreFile(String provider, String vectorStoreId, String fileId) {
        try {
            return connector.builder(OpenAiService.class, "vector", Optional.ofNullable(provider)).addHeader("OpenAI-Beta", "assistants=v2").prepareUri(vectorStoreId, "files", fileId).method(HttpMethod.DELETE)
                    .send(createLogParameters("DeleteVectorStoreFileRequest"), ODeleteObject.class);
        } catch (JacksonException e) {
            throw new ApiResponseException(e, "Failed delete vector store file request");
        }
    }

    public OVectorStoreFile createVectorStoreFile(String provider, String vectorStoreId, String fileId) {
        try {
            // Map.of rejects null values, so a null fileId fails here with a NullPointerException
            // before any request is sent.
            String body = Json.JSON_MAPPER.writeValueAsString(Map.of("file_id", fileId));
            OVectorStoreFile vectorStoreFile = connector.builder(OpenAiService.class, "vector", Optional.ofNullable(provider)).addHeader("OpenAI-Beta", "assistants=v2")
                    .prepareUri(vectorStoreId, "files").body(body).send(createLogParameters("CreateVectorStoreFileRequest"), OVectorStoreFile.class);
            // Waits on the status of the whole store, not of this file, then returns the response
            // from the create call, which is not refreshed.
            waitUntilVectorStoreIsReady(provider, vectorStoreId);
            return vectorStoreFile;
        } catch (JacksonException e) {
            throw new ApiResponseException(e, "Failed create vector store file request");
        }
    }

    /**
     * Creates the assistant at the provider. Its calls use the prompt's timeout, else the
     * configured one of the assistant api.
     */
    @Override
    public Assistant createAssistant(AssistantPrompt prompt) {
        try {
            OAssistantResult assistant = connector.builder(OpenAiService.class, prompt, AssistantApi.class)
                    .addHeader("OpenAI-Beta", "assistants=v2")
                    .body(generateAssistantRequest(prompt))
                    .send(createLogParameters("CreateAssistantRequest"), OAssistantResult.class);
            // The timeout is resolved only after the assistant exists, so a configuration lookup
            // failure here leaves the assistant created at the provider.
            Duration timeout = prompt.timeout().orElseGet(() -> apiConfigurationService
                    .getEndpointParameters(OpenAiService.class, prompt.getProvider(), AssistantApi.class, prompt.model()).timeout());
            // An absent provider is stored as null; the assistant object keeps this service to
            // make its later calls.
            return new OpenAiAssistant(this, prompt.getProvider().orElse(null), prompt, assistant.id(), timeout);
        } catch (JacksonException e) {
            throw new ApiResponseException(e, "Failed creating assistant");
        }
    }

    /**
     * Replaces the assistant's settings, files and vector stores with those of the prompt.
     */
    public OAssistantResult modifyAssistant(AssistantPrompt prompt, String assistantId) {
        try {
            // Uses the same body as creation, so any field absent from the prompt is sent as the
            // prompt currently holds it (empty tools, files, stores or metadata replace the old
            // ones).
            return connector.builder(OpenAiService.class, prompt, AssistantApi.class)
                    .addHeader("OpenAI-Beta", "assistants=v2")
                    .prepareUri(assistantId)
                    .body(generateAssistantRequest(prompt))
                    .send(createLogParameters("ModifyAssistantRequest"), OAssistantResult.class);
        } catch (JacksonException e) {
            throw new ApiResponseException(e, "Failed modifying assistant");
        }
    }

    public ODeleteObject deleteAssistant(Model<AssistantApi> model, String assistantId) {
        try {
            // Resolves the endpoint from the assistant API and model rather than from an endpoint
            // name and provider.
            return connector.builder(OpenAiService.class, AssistantApi.class, model)
                    .addHeader("OpenAI-Beta", "assistants=v2")
                    .prepareUri(assistantId)
                    .method(HttpMethod.DELETE)
                    .send(createLogParameters("DeleteAssistantRequest"), ODeleteObject.class);
        } catch (JacksonException e) {
            throw new ApiResponseException(e, "Failed delete assistant request");
        }
    }

    public OThread createThread(String provider) {
        try {
            // An empty JSON object creates a thread with no initial messages.
            return connector.builder(OpenAiService.class, "thread", Optional.ofNullable(provider))
                    .addHeader("OpenAI-Beta", "assistants=v2")
                    .body("{}")
                    .send(createLogParameters("CreateThreadRequest"), OThread.class);
        } catch (JacksonException e) {
            throw new ApiResponseException(e, "Failed creating thread");
        }
    }

    public ODeleteObject deleteThread(String provider, String threadId) {
        try {
            return connector.builder(OpenAiService.class, "thread", Optional.ofNullable(provider))
                    .addHeader("OpenAI-Beta", "assistants=v2")
                    .prepareUri(threadId)
                    .method(HttpMethod.DELETE)
                    .send(createLogParameters("DeleteThreadRequest"), ODeleteObject.class);
        } catch (JacksonException e) {
            throw new ApiResponseException(e, "Failed delete thread request");
        }
    }

    /**
     * Adds the message's text to the thread.
     */
    public OThreadMessage createMessage(String provider, String threadId, Message message, Duration timeout) {
        try {
            // Only the role code and content are sent; Map.of throws a NullPointerException if
            // either is null.
            String body = Json.JSON_MAPPER.writeValueAsString(Map.of(
                    "role", message.getRole().getCode(),
                    "content", message.getContent()));
            return connector.builder(OpenAiService.class, "thread", Optional.ofNullable(provider))
                    .timeout(timeout)
                    .addHeader("OpenAI-Beta", "assistants=v2")
                    .prepareUri(threadId, "messages")
                    .body(body)
                    .send(createLogParameters("CreateMessageRequest"), OThreadMessage.class);
        } catch (JacksonException e) {
            throw new ApiResponseException(e, "Failed creating thread message");
        }
    }

    /**
     * Runs the assistant on the thread and returns its reply: the messages after the prompt's
     * beforeId. Streamed, the reply arrives as message deltas; otherwise the run is polled until it
     * ends (at most the timeout) and the new messages are read then.
     */
    public AssistantResponse getNextThreadMessages(NextMessagesPrompt prompt, Duration timeout) {
        // The prompt's "stream" flag is copied into the run request's parameters, so the provider
        // streams exactly when this method takes the streaming branch.
        boolean stream = prompt.getBooleanProperty("stream").orElse(false);
        RunThreadPrompt runPrompt = RunThreadPrompt.builder(prompt.threadId(), prompt.assistantId())
                .setProvider(prompt.providerId())
                .setParameter("stream", stream)
                .build();
        // In streaming mode the method returns once sendStreaming returns; deltas, errors and the
        // end of the stream reach the response through AssistantStreamConsumer.
        if (stream) {
            OpenAiStreamingAssistantResponse response = new OpenAiStreamingAssistantResponse();
            runThreadBuilder(runPrompt, prompt.tools(), timeout)
                    .sendStreaming(new AssistantStreamConsumer(response), createLogParameters("RunThreadRequest"));
            return response;
        }
        OpenAiAssistantResponse response = new OpenAiAssistantResponse();
        try {
            // The deadline is fixed before the first request. With a 60 s timeout, polling stops
            // at the first check made after 60 s; checks happen before each 500 ms sleep, and each
            // request also carries the full timeout.
            Instant deadline = Instant.now().plus(timeout);
            ORunThread run = runThreadBuilder(runPrompt, prompt.tools(), timeout)
                    .send(createLogParameters("RunThreadRequest"), ORunThread.class);
            // Any status outside the in-progress set ends the loop, whether the run succeeded or
            // not.
            while (RUN_STATES_IN_PROGRESS.contains(run.status())) {
                if (Instant.now().isAfter(deadline)) {
                    throw new ApiResponseException("Assistant run timed out (%s)", run.status());
                }
                Thread.sleep(500);
                run = connector.builder(OpenAiService.class, "thread", Optional.ofNullable(prompt.providerId()))
                        .timeout(timeout)
                        .addHeader("OpenAI-Beta", "assistants=v2")
                        .prepareUri(prompt.threadId(), "runs", run.id())
                        .send(createLogParameters("RetrieveRunRequest"), ORunThread.class);
            }
            // Every finished status other than "completed" is turned into an error carrying that
            // status.
            if (!"completed".equals(run.status())) {
                throw new ApiResponseException("Assistant run ended with status %s", run.status());
            }
            OThreadMessageList messages = listThreadMessages(prompt, timeout);
            // Newest first, so the first one is where the next reply starts.
            String newestId = messages.data().isEmpty() ? prompt.beforeId() : messages.data().get(0).id();
            response.addResult(messages, newestId, true);
        } catch (JacksonException e) {
            response.handleError(new ApiResponseException(e, "Failed parsing assistant run response"));
        } catch (RuntimeException e) {
            response.handleError(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared before recording the error.
            Thread.currentThread().interrupt();
            response.handleError(new ApiResponseException(e, "Interrupted while waiting for assistant run"));
        }
        return response;
    }

    /**
     * Builds the body in insertion order: assistant_id, then tools only when non-empty, then the
     * run prompt's parameters. Because the parameters go in last, a parameter with the same key
     * overwrites an earlier field; for example {"stream": true} yields {"assistant_id": ...,
     * "stream": true}.
     */
    private AbstractConnector.ApiRequestBuilder runThreadBuilder(RunThreadPrompt prompt, List<OTool> tools, Duration timeout) {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("assistant_id", prompt.assistantId());
        if (!tools.isEmpty()) {
            request.put("tools", tools);
        }
        request.putAll(prompt.parameters());
        return connector.builder(OpenAiService.class, "thread", Optional.ofNullable(prompt.providerId()))
                .timeout(timeout)
                .addHeader("OpenAI-Beta", "assistants=v2")
                .prepareUri(prompt.threadId(), "runs")
                .body(Json.JSON_MAPPER.writeValueAsString(request));
    }

    /**
     * The thread's messages newer than the prompt's beforeId, newest first.
     */
    private OThreadMessageList listThreadMessages(NextMessagesPrompt prompt, Duration timeout) {
        Optional<String> provider = Optional.ofNullable(prompt.providerId());
        Map<String, String> query = new LinkedHashMap<>();
        // Newest messages come first, which getNextThreadMessages relies on when it takes the
        // first id as the new cursor.
        query.put("order", "desc");
        // Without a beforeId, no cursor is sent and the first page of the thread's messages is
        // listed.
        if (prompt.beforeId() != null) {
            query.put("before", prompt.beforeId());
        }
        // The URI with its query string is built from the endpoint configuration and then replaces
        // the builder's own URI, since the builder's prepareUri calls here take only path
        // segments.
        URI uri = apiConfigurationService.getEndpointParameters(OpenAiService.class, provider, "thread")
                .prepareUri(List.of(prompt.threadId(), "messages"), query);
        return connector.builder(OpenAiService.class, "thread", provider)
                .timeout(timeout)
                .addHeader("OpenAI-Beta", "assistants=v2")
                .overrideUri(uri)
                .send(createLogParameters("ListMessagesRequest"), OThreadMessageList.class);
    }

    /**
     * The assistant api's fields of the prompt; its parameters, but for "stream", go along as
     * they are (temperature, top_p, response_format).
     */
    private static String generateAssistantRequest(AssistantPrompt prompt) {
        // Insertion order fixes the JSON field order. A null name, description or instructions is
        // left out, while tools, tool_resources and metadata are always sent.
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("model", prompt.model().name());
        Optional.ofNullable(prompt.name()).ifPresent(v -> request.put("name", v));
        Optional.ofNullable(prompt.description()).ifPresent(v -> request.put("description", v));
        Optional.ofNullable(prompt.instructions()).ifPresent(v -> request.put("instructions", v));
        request.put("tools", prompt.tools());
        // Map.of rejects nulls, so null file id or vector store id lists fail here with a
        // NullPointerException.
        request.put("tool_resources", Map.of(
                "code_interpreter", Map.of("file_ids", prompt.fileIds()),
                "file_search", Map.of("vector_store_ids", prompt.vectorStoreIds())));
        request.put("metadata", prompt.metadata());
        // Parameters are copied after the fixed fields, so a parameter named like an earlier key,
        // such as "model", replaces it. "stream" is skipped because streaming is set per run in
        // runThreadBuilder.
        prompt.parameters().forEach((k, v) -> {
            if (!"stream".equals(k)) {
                request.put(k, v);
            }
        });
        return Json.JSON_MAPPER.writeValueAsString(request);
    }

    /**
     * Feeds the message deltas of a streamed run to the response; other events are skipped.
     */
    private record AssistantStreamConsumer(OpenAiStreamingAssistantResponse response) implements SseSubscriber.SseEventConsumer {

        /**
         * Events whose data does not start with "{" carry no JSON and are ignored.
         */
        @Override
        public void onEvent(SseSubscriber.SseEvent event) {
            if (!event.data().startsWith("{")) {
                return;
            }
            try {
                JsonNode data = Json.JSON_MAPPER.readTree(event.data());
                // Deltas are recognised by the payload's "object" field, while failures are
                // recognised by the SSE event name; events matching neither are dropped.
                if ("thread.message.delta".equals(data.path("object").asString())) {
                    response.addResult(Json.JSON_MAPPER.treeToValue(data, OMessageDelta.class));
                } else if ("thread.run.failed".equals(event.event()) || "error".equals(event.event())) {
                    response.handleError(new ApiResponseException("Assistant run failed: %s", event.data()));
                }
            } catch (JacksonException e) {
                // A malformed event is logged and skipped; the stream keeps going and the response
                // is not marked as failed.
                LOG.warn("Bad assistant stream event", e);
            }
        }

        @Override
        public void onError(Throwable throwable) {
            // Transport errors go to the response, which reports them to whoever reads it.
            response.handleError(throwable);
        }

        @Override
        public void onComplete() {
            // Signals the response that no more deltas will arrive.
            response.handleStreamEnd();
        }
    }

    /**
     * Sleeps one second before each retrieval, so even a ready store costs at least one second.
     * Polling stops when the status leaves "in_progress" or after 180 whole seconds. A store still
     * in progress then reports "timed out (in_progress)", and any other status except "completed"
     * is reported as the status it ended with.
     */
    private OVectorStore waitUntilVectorStoreIsReady(String provider, String vectorStoreId) {
        try {
            Instant startTime = Instant.now();
            OVectorStore response;
            do {
                Thread.sleep(1000);
                response = retrieveVectorStore(provider, vectorStoreId);
            } while (startTime.until(Instant.now(), ChronoUnit.SECONDS) < 180 && "in_progress".equals(response.status()));
            if(!"completed".equals(response.status())) {
                var e = new ApiResponseException("in_progress".equals(response.status())
                        ? "Vector store operation timed out (%s)"
                        : "Vector store operation ended with status %s", response.status());
                throw e;
            }
            return response;
        } catch (InterruptedException e) {
            // Interruption during the sleep is wrapped in ApiResponseException and ends the wait.
            throw new ApiResponseException(e, "Failed OpenAI vector store request");
        }
    }

    private OEmbeddingsResult makeEmbeddingsRequest(Model<EmbeddingApi> model, String body, Duration timeout) {
        try {
            // The timeout is always passed, so the endpoint's configured timeout is not used for
            // embeddings.
            return connector.builder(OpenAiService.class, EmbeddingApi.class, model, Optional.of(timeout)).body(body)
                    .send(createLogParameters("EmbeddingRequest"), OEmbeddingsResult.class);
        } catch (JacksonException e) {
            throw new ApiResponseException(e, "Failed making embeddings request");
        }
    }

    private static String generateEmbeddingsRequest(Model<EmbeddingApi> model, List<String> embeddableTexts) {
        // The two keys are unordered in a HashMap, which does not matter for JSON fields; the
        // texts go as the "input" array in list order.
        Map<String, Object> requestObject = new HashMap<>();
        requestObject.put("model", model.name());
        requestObject.put("input", embeddableTexts.toArray());
        return Json.JSON_MAPPER.writeValueAsString(requestObject);
    }

    /**
     * Vectors are looked up by text, so two identifiers holding the same text share one vector,
     * and a text the cache did not return gets a null vector. Results follow the map's iteration
     * order.
     */
    private List<EmbeddingData> createEmbeddingsInBatches(Model<EmbeddingApi> model, Map<String, String> dataEntriesByIdentifier, Duration timeout) {
        var batchEntries = dataEntriesByIdentifier.entrySet().stream()
                .map(EmbeddingBatchEntry::ofIdentifierKeyedEntry)
                .toList();
        var texts = batchEntries.stream().map(EmbeddingBatchEntry::data).toList();
        var embeddings = createEmbeddingVectorCache(model, timeout).getEmbeddings(texts);

        List<EmbeddingData> result = new ArrayList<>();
        for(var entry : batchEntries) {
            double[] embedding = embeddings.get(entry.data);
            result.add(new EmbeddingData(entry.identifier, EmbeddingService.calculateHash(entry.data), entry.data, embedding));
        }
        return result;
    }

    @Override
    public List<double[]> createEmbeddingVectorsInBatches(Model<EmbeddingApi> model, List<String> texts, Duration timeout) {
        // Empty input returns at once, so no request with an empty "input" array is ever sent.
        if(texts.isEmpty())
            return Collections.emptyList();

        List<double[]> result = new ArrayList<>();
        int tokenCount = 0;
        // The configured maximum, or 8192 when none is set, minus 50 as a margin; the default
        // gives 8142 tokens per request.
        int maxTokens = apiConfigurationService.getMaxTokens(OpenAiService.class, model.provider(), EmbeddingApi.class, model).orElse(8192) - 50;
        List<String> batch = new ArrayList<>();
        for(var text : texts) {
            if(text == null || text.isEmpty())
                throw new IllegalArgumentException("Cannot create embedding for empty string");

            int encodedTextTokenCount = KnownTokenizers.getTokenizer(model).countTokens(text);
            // The current batch is flushed when adding this text would pass the limit or the batch
            // already has 16 texts. For example, texts of 5000 and 4000 tokens give 9000 > 8142,
            // so [first] is sent and the second starts a new batch. Because tokenCount is never
            // negative, any single text over the limit reaches the check and throws, after earlier
            // batches have already been sent.
            if(tokenCount + encodedTextTokenCount > maxTokens || batch.size() == 16) {
                if(encodedTextTokenCount > maxTokens) {
                    throw new IllegalArgumentException("Text too long for embedding: " + text);
                }
                result.addAll(createEmbeddingVectorBatch(model, batch, timeout));
                batch.clear();
                tokenCount = 0;
            }
            batch.add(text);
            tokenCount += encodedTextTokenCount;
        }
        // The loop never flushes an empty batch, and the final batch here always holds at least
        // one text because the input was non-empty.
        result.addAll(createEmbeddingVectorBatch(model, batch, timeout));
        return result;
    }

    @Override
    public List<double[]> createEmbeddingVectorBatch(Model<EmbeddingApi> model, List<String> texts, Duration timeout) {
        List<double[]> result = new ArrayList<>();
        String body = generateEmbeddingsRequest(model, texts);
        OEmbeddingsResult embeddingResult = makeEmbeddingsRequest(model, body, timeout);

        // Token logging is attempted before the vectors are read and never interrupts the request.
        tryLogEmbeddingTokenUsage(model, embeddingResult);

        // Vectors are returned in the order of the provider's data array, which callers pair with
        // the input texts by position.
        for (int i = 0; i < embeddingResult.data().size(); i++) {
            result.add(embeddingResult.data().get(i).embedding());
        }
        return result;
    }

    /**
     * Splits usage into prompt, response and leftover entries. For example, prompt 100, completion
     * null and total 120 log 100 as PROMPT and 20 as OTHER. Zero or null counts are skipped, and
     * any runtime failure is only logged.
     */
    private void tryLogEmbeddingTokenUsage(Model<EmbeddingApi> model, OEmbeddingsResult embeddingResult) {
        if (embeddingResult == null || embeddingResult.usage() == null)
            return;

        try {
            OUsage usage = embeddingResult.usage();

            int total = 0;
            List<TokenLog> tokenLogs = new ArrayList<>();
            if (usage.promptTokens() != null && usage.promptTokens() > 0) {
                tokenLogs.add(new TokenLog(Modality.TEXT, Direction.PROMPT, TokenType.BASIC, usage.promptTokens()));
                total += usage.promptTokens();
            }
            if (usage.completionTokens() != null && usage.completionTokens() > 0) {
                tokenLogs.add(new TokenLog(Modality.TEXT, Direction.RESPONSE, TokenType.BASIC, usage.completionTokens()));
                total += usage.completionTokens();
            }
            if (usage.totalTokens() != null && usage.totalTokens() - total > 0) {
                tokenLogs.add(new TokenLog(Modality.TEXT, Direction.OTHER, TokenType.BASIC, usage.totalTokens() - total));
            }

            tokenLogService.logTokenUsage(new TokenLogRequest(model, tokenLogs));
        } catch (RuntimeException e) {
            LOG.warn("Failed logging embedding token usage", e);
        }
    }

    @Override
    public ChatResponse parseChatResponse(String rawResponse) {
        // Responses are tied to a prompt built from OpenAi.GPT_4_O whatever model the raw text
        // names.
        ChatPrompt prompt = ChatPrompt.builder(OpenAi.GPT_4_O).build();
        // Stream text is replayed chunk by chunk into a streaming response and then closed; plain
        // JSON is parsed once, and since there are no HTTP headers, the rate-limit headers are
        // null.
        if(SseUtils.isStreamResponse(rawResponse)) {
            OpenAiStreamingChatResponse chatResponse = new OpenAiStreamingChatResponse(prompt);
            SseUtils.handleStreamContent(rawResponse, chatResponse::addResult, OChatResult.class);
            chatResponse.handleStreamEnd();
            return chatResponse;
        } else {
            return new OpenAiChatResponse(prompt, Json.JSON_MAPPER.readValue(rawResponse, OChatResult.class), null);
        }
    }
}
