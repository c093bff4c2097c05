/*
 * Sends a ChatPrompt to Anthropic and wraps the reply as a ChatResponse. send builds the body with
 * AnthropicRequestGenerator and picks streaming or non-streaming handling from the prompt's
 * "stream" property, the same property the generator writes into the body. It then logs token
 * usage on whichever response results. parseChatResponse rebuilds a response from raw text,
 * handling either an SSE stream or a single JSON message.
 */
package fi.valnotia.ai.spring.provider.anthropic;

import fi.valnotia.ai.spring.ApiResponseException;
import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.connector.AbstractConnector;
import fi.valnotia.ai.spring.connector.BasicConnector;
import fi.valnotia.ai.spring.connector.GenericConnector;
import fi.valnotia.ai.spring.log.TokenLogService;
import fi.valnotia.ai.spring.model.Anthropic;
import fi.valnotia.ai.spring.provider.ConditionalOnProviderConfigured;
import fi.valnotia.ai.spring.provider.anthropic.response.AChatStreamingResponse;
import fi.valnotia.ai.spring.provider.anthropic.response.AMessage;
import fi.valnotia.ai.spring.provider.anthropic.response.ARateLimitHeaders;
import fi.valnotia.ai.spring.util.Json;
import fi.valnotia.ai.spring.util.Ref;
import fi.valnotia.ai.spring.util.SseUtils;

import java.util.Set;

import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;

@Component
@ConditionalOnProviderConfigured(AnthropicService.class)
@AbstractConnector.UseDefaultConnector(BasicConnector.class)
public class AnthropicService implements ChatApi {

    static final Set<String> FINISH_REASONS_OK = Set.of("end_turn", "stop_sequence", "tool_use");

    private final GenericConnector connector;
    private final TokenLogService tokenLogService;

    public AnthropicService(GenericConnector connector, TokenLogService tokenLogService) {
        this.connector = connector;
        this.tokenLogService = tokenLogService;
    }

    @Override
    public ChatResponse send(ChatPrompt prompt) {
        var body = AnthropicRequestGenerator.generate(prompt);

        var builder = connector.builder(AnthropicService.class, prompt, ChatApi.class)
                .body(body);

        ChatResponse response;
        // This default of false matches the generator's default, so the body's "stream" flag and
        // the handling chosen here always agree.
        if (prompt.getBooleanProperty("stream").orElse(false)) {
            response = makeStreamingRequest(builder, prompt);
        } else {
            response = makeNonStreamingRequest(builder, prompt);
        }

        // Token usage is logged on both paths, using the response object that is returned to the
        // caller.
        tokenLogService.logRequestTokenUsage(response);
        return response;
    }

    private AnthropicStreamingChatResponse makeStreamingRequest(AbstractConnector.ApiRequestBuilder builder, ChatPrompt prompt) {
        var response = new AnthropicStreamingChatResponse(prompt);
        // The header consumer is registered before sending, and every header set received is added
        // to the streaming response as rate-limit information.
        builder.responseHeadersConsumer(h -> response.addRateLimitHeaders(ARateLimitHeaders.fromHttpHeaders(h)));
        builder.sendStreaming(response.sseConsumer(), createLogParameters("ChatRequest"));
        return response;
    }

    private AnthropicChatResponse makeNonStreamingRequest(AbstractConnector.ApiRequestBuilder builder, ChatPrompt prompt) {
        try {
            // The Ref lets the header callback hand its value out of the lambda. The value is read
            // only after send has returned the parsed message.
            var rateLimitHeadersRef = new Ref<ARateLimitHeaders>();
            builder.responseHeadersConsumer(h -> rateLimitHeadersRef.set(ARateLimitHeaders.fromHttpHeaders(h)));

            AMessage chatResult = builder.send(createLogParameters("ChatRequest"), AMessage.class);
            return new AnthropicChatResponse(prompt, chatResult, rateLimitHeadersRef.get());
        } catch (JacksonException e) {
            throw new ApiResponseException(e, "Failed non-streaming chat request");
        }
    }

    @Override
    public ChatResponse parseChatResponse(String rawResponse) {
        // Only the raw text is available here, so a minimal prompt with a fixed model is built for
        // the response object.
        var prompt = ChatPrompt.builder(Anthropic.CLAUDE_3_HAIKU).build();

        if (SseUtils.isStreamResponse(rawResponse)) {
            var chatResponse = new AnthropicStreamingChatResponse(prompt);
            SseUtils.handleStreamContent(rawResponse, chatResponse::addResult, AChatStreamingResponse.class);
            // handleStreamEnd is called once all events in the text have been fed in, matching how
            // a live stream finishes.
            chatResponse.handleStreamEnd();
            return chatResponse;
        }

        // Raw text carries no HTTP headers, so the rate-limit headers are passed as null.
        return new AnthropicChatResponse(prompt, Json.JSON_MAPPER.readValue(rawResponse, AMessage.class), null);
    }
}
