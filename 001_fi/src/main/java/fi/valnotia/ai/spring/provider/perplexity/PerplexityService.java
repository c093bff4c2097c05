/*
 * Perplexity chat provider. send serializes the prompt and sends it through the injected
 * connector. Depending on the prompt's stream flag, it wraps the reply either as a streaming
 * response fed by server-sent events or as a complete parsed result, then logs token usage.
 * parseChatResponse rebuilds a response from a stored raw body, telling streamed content from
 * plain JSON. Success is judged against the finish reasons listed in the set below.
 */
package fi.valnotia.ai.spring.provider.perplexity;

import static fi.valnotia.ai.spring.provider.perplexity.PerplexityRequestParameters.STREAM;

import fi.valnotia.ai.spring.ApiResponseException;
import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.connector.AbstractConnector;
import fi.valnotia.ai.spring.connector.BasicConnector;
import fi.valnotia.ai.spring.connector.GenericConnector;
import fi.valnotia.ai.spring.log.TokenLogService;
import fi.valnotia.ai.spring.model.Perplexity;
import fi.valnotia.ai.spring.provider.ConditionalOnProviderConfigured;
import fi.valnotia.ai.spring.provider.perplexity.response.chat.PChatResult;
import fi.valnotia.ai.spring.util.Json;
import fi.valnotia.ai.spring.util.SseUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;

@Component
@ConditionalOnProviderConfigured(PerplexityService.class)
@AbstractConnector.UseDefaultConnector(BasicConnector.class)
public class PerplexityService implements ChatApi {

    /**
     * Possible successful reasons for finishing
     */
    static final Set<String> FINISH_REASONS_OK = Set.of(
            "stop"
    );

    private final GenericConnector connector;
    private final TokenLogService tokenLogService;

    @Autowired
    public PerplexityService(GenericConnector connector, TokenLogService tokenLogService) {
        this.connector = connector;
        this.tokenLogService = tokenLogService;
    }

    @Override
    public ChatResponse send(ChatPrompt prompt) {
        String body = PerplexityRequestGenerator.generate(prompt);

        AbstractConnector.ApiRequestBuilder builder = connector.builder(PerplexityService.class, prompt, ChatApi.class)
                .body(body);

        ChatResponse response;
        // The same stream property the generator wrote into the body selects the handling here, so
        // the request body and the response parsing agree.
        if (prompt.getBooleanProperty(STREAM).orElse(false)) {
            response = makeStreamingRequest(builder, prompt);
        } else {
            response = makeNonStreamingRequest(builder, prompt);
        }

        tokenLogService.logRequestTokenUsage(response);
        return response;
    }

    private PerplexityStreamingChatResponse makeStreamingRequest(AbstractConnector.ApiRequestBuilder builder, ChatPrompt prompt) {
        PerplexityStreamingChatResponse response = new PerplexityStreamingChatResponse(prompt);
        // The response object is created first so that its SSE consumer can receive events from
        // the connector; the same object is returned to the caller.
        builder.sendStreaming(response.sseConsumer(), createLogParameters("ChatRequest"));
        return response;
    }

    private PerplexityChatResponse makeNonStreamingRequest(AbstractConnector.ApiRequestBuilder builder, ChatPrompt prompt) {
        try {
            PChatResult chatResult = builder.send(createLogParameters("ChatRequest"), PChatResult.class);
            return new PerplexityChatResponse(prompt, chatResult);
        } catch (JacksonException e) {
            throw new ApiResponseException(e, "Failed non-streaming Perplexity chat request");
        }
    }

    @Override
    public ChatResponse parseChatResponse(String rawResponse) {
        // Create bogus Chat Prompt just to get things working...
        ChatPrompt prompt = ChatPrompt.builder(Perplexity.SONAR).build();

        // The parsed response is tied to a SONAR-only prompt, so its token log names that model.
        // Streamed bodies are replayed chunk by chunk as PChatResult values into a streaming
        // response.
        if (SseUtils.isStreamResponse(rawResponse)) {
            PerplexityStreamingChatResponse chatResponse = new PerplexityStreamingChatResponse(prompt);
            SseUtils.handleStreamContent(rawResponse, chatResponse::addResult, PChatResult.class);
            // The end is signalled explicitly once every chunk has been added.
            chatResponse.handleStreamEnd();

            return chatResponse;
        }

        // Non-SSE bodies are read as a single PChatResult; unlike in send, a parse failure here is
        // not wrapped in ApiResponseException.
        return new PerplexityChatResponse(prompt, Json.JSON_MAPPER.readValue(rawResponse, PChatResult.class));
    }
}
