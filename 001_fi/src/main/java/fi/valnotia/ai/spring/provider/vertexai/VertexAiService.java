/*
 * Sends chat prompts and image prompts to the Vertex AI generate-content API through the injected
 * GenericConnector. Image prompts are first rewritten into chat prompts that ask for an IMAGE
 * response modality, so all three send methods share one request path: makeRequest builds the body
 * with VertexAiRequestGenerator, then either streams or reads a single JSON reply. After that path
 * returns, each send passes the response to TokenLogService. Image sends then wrap the chat
 * response in a VertexAiImageResponse.
 */
package fi.valnotia.ai.spring.provider.vertexai;

import fi.valnotia.ai.spring.Api;
import fi.valnotia.ai.spring.ApiResponseException;
import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.connector.AbstractConnector;
import fi.valnotia.ai.spring.connector.GenericConnector;
import fi.valnotia.ai.spring.connector.GoogleConnector;
import fi.valnotia.ai.spring.image.ImageApi;
import fi.valnotia.ai.spring.image.ImageResponse;
import fi.valnotia.ai.spring.image.prompt.ImageGenerationPrompt;
import fi.valnotia.ai.spring.image.prompt.ImageVariationPrompt;
import fi.valnotia.ai.spring.log.TokenLogService;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.provider.ConditionalOnProviderConfigured;
import fi.valnotia.ai.spring.provider.vertexai.response.VGenerateContentResponse;
import fi.valnotia.ai.spring.util.Json;

import java.util.ArrayList;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.core.StreamReadConstraints;
import tools.jackson.core.json.JsonFactory;
import tools.jackson.databind.json.JsonMapper;

@Component
@ConditionalOnProviderConfigured(VertexAiService.class)
@AbstractConnector.UseDefaultConnector(GoogleConnector.class)
public class VertexAiService implements ChatApi, ImageApi {

    /**
     * These are the finish reasons that count as success; the streaming response's isSuccess
     * checks its result state against this set, so a reply cut off at the token limit still counts
     * as successful.
     */
    static final Set<String> FINISH_REASONS_OK = Set.of(
            "STOP",
            "MAX_TOKENS");

    /**
     * The string length limit is raised to Integer.MAX_VALUE so that a single very long string
     * value in a response does not fail parsing under Jackson's default read constraint.
     */
    private static final JsonFactory JSON_FACTORY = Json
            .setJsonFactoryDefaults(JsonFactory.builder())
            .streamReadConstraints(StreamReadConstraints.builder()
                    .maxStringLength(Integer.MAX_VALUE)
                    .build())
            .build();

    /**
     * One shared mapper serves both paths: it parses whole non-streaming bodies and is handed to
     * the SSE consumer for streamed chunks.
     */
    protected static final JsonMapper JSON_MAPPER = Json.createJsonMapperWithDefaults(JSON_FACTORY);

    private final GenericConnector connector;

    private final TokenLogService tokenLogService;

    @Autowired
    public VertexAiService(GenericConnector apiClient, TokenLogService tokenLogService) {
        this.connector = apiClient;
        this.tokenLogService = tokenLogService;
    }

    @Override
    public ChatResponse send(ChatPrompt prompt) {
        var response = makeRequest(prompt, ChatApi.class);
        // For a streaming prompt the returned response may still be receiving events when it
        // reaches the token logger.
        tokenLogService.logRequestTokenUsage(response);
        return response;
    }

    /**
     * The api class tells the connector builder which API the request is for. Image sends pass
     * ImageApi.class even though the prompt has already become a chat prompt.
     */
    private ChatResponse makeRequest(ChatPrompt prompt, Class<? extends Api> api) {
        var body = VertexAiRequestGenerator.generate(prompt);
        var builder = connector.builder(VertexAiService.class, prompt, api)
                .body(body);

        // If the stream property is absent, the request is non-streaming.
        if (prompt.getBooleanProperty("stream").orElse(false)) {
            return makeStreamingRequest(builder, prompt);
        } else {
            return makeNonStreamingRequest(builder, prompt);
        }
    }

    @Override
    public ImageResponse send(ImageGenerationPrompt prompt) {
        ChatPrompt chatPrompt = toChatPrompt(prompt);
        var response = makeRequest(chatPrompt, ImageApi.class);
        tokenLogService.logRequestTokenUsage(response);
        // The image response keeps both the caller's original image prompt and the underlying chat
        // response.
        return new VertexAiImageResponse(prompt, response);
    }

    @Override
    public ImageResponse send(ImageVariationPrompt prompt) {
        ChatPrompt chatPrompt = toChatPrompt(prompt);
        ChatResponse response = makeRequest(chatPrompt, ImageApi.class);
        tokenLogService.logRequestTokenUsage(response);
        return new VertexAiImageResponse(prompt, response);
    }

    /**
     * This returns at once: the response object is itself the SSE consumer and fills in as events
     * arrive, and its getters block until the stream ends or fails.
     */
    private VertexAiStreamingChatResponse makeStreamingRequest(AbstractConnector.ApiRequestBuilder builder, ChatPrompt prompt) {
        var response = new VertexAiStreamingChatResponse(prompt);
        builder.sendStreaming(response.sseConsumer(JSON_MAPPER), createLogParameters("ChatRequest"));
        return response;
    }

    private VertexAiChatResponse makeNonStreamingRequest(
            AbstractConnector.ApiRequestBuilder builder,
            ChatPrompt prompt) {

        try {
            var response = builder.send(createLogParameters("ChatRequest"));
            // The whole body is parsed in one pass. Only Jackson failures are turned into
            // ApiResponseException here; exceptions from the connector propagate unchanged.
            VGenerateContentResponse chatResult = JSON_MAPPER.readValue(response, VGenerateContentResponse.class);

            return new VertexAiChatResponse(prompt, chatResult);
        } catch (JacksonException e) {
            throw new ApiResponseException(e, "Failed parsing VertexAI response");
        }
    }

    /**
     * The timeout falls back to ImageApi.DEFAULT_TIMEOUT. The caller's parameters are applied
     * after the fixed responseModalities setting, and the prompt text becomes the only user
     * message.
     */
    protected static ChatPrompt toChatPrompt(ImageGenerationPrompt prompt) {
        ChatPrompt.Builder builder = ChatPrompt.builder(toChatModel(prompt.model()))
                .setTimeout(prompt.timeout().orElse(ImageApi.DEFAULT_TIMEOUT))
                .setParameter("responseModalities", "IMAGE")
                .add(Message.user(prompt.prompt()));

        prompt.parameters().forEach(builder::setParameter);

        return builder.build();
    }

    /**
     * A variation becomes one user message whose parts come in a fixed order: every source image,
     * then the text, then the mask. Null images, text or mask are skipped, so if all three are
     * null the message has an empty content list.
     */
    protected static ChatPrompt toChatPrompt(ImageVariationPrompt prompt) {
        ChatPrompt.Builder builder = ChatPrompt.builder(toChatModel(prompt.model()))
                .setParameter("responseModalities", "IMAGE")
                .setTimeout(prompt.timeout().orElse(ImageApi.DEFAULT_TIMEOUT));
        prompt.parameters().forEach(builder::setParameter);

        var contents = new ArrayList<MessageContent>();

        if (prompt.images() != null) {
            prompt.images().stream()
                    .map(MessageContent::image)
                    .forEach(contents::add);
        }

        if (prompt.prompt() != null) {
            contents.add(MessageContent.text(prompt.prompt()));
        }

        if (prompt.mask() != null) {
            contents.add(MessageContent.image(prompt.mask()));
        }

        builder.add(Message.user(contents));

        return builder.build();
    }

    /**
     * Only the name and provider are copied, into a chat-typed Model, so that the image model can
     * be passed to ChatPrompt.builder.
     */
    private static Model<ChatApi> toChatModel(Model<ImageApi> model) {
        return new Model<>(model.name(), model.provider());
    }

}
