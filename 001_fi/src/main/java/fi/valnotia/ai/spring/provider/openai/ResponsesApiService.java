/*
 * Sends chat prompts to the Responses API through the configured connector and turns the reply
 * into a ChatResponse. send serializes the prompt and picks a streaming or a plain request from
 * the prompt's "stream" property. It then logs token usage through TokenLogService and returns the
 * response. parseChatResponse rebuilds a response from raw stored text, choosing the class by
 * whether the text is a server-sent event stream.
 */
package fi.valnotia.ai.spring.provider.openai;

import fi.valnotia.ai.spring.ApiResponseException;
import fi.valnotia.ai.spring.AsyncRunner;
import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.connector.AbstractConnector;
import fi.valnotia.ai.spring.connector.BasicConnector;
import fi.valnotia.ai.spring.connector.GenericConnector;
import fi.valnotia.ai.spring.log.TokenLogService;
import fi.valnotia.ai.spring.model.OpenAi;
import fi.valnotia.ai.spring.provider.ConditionalOnProviderConfigured;
import fi.valnotia.ai.spring.provider.openai.request.ResponsesApiRequest;
import fi.valnotia.ai.spring.provider.openai.response.responses.RResponse;
import fi.valnotia.ai.spring.provider.openai.response.responses.stream.REvent;
import fi.valnotia.ai.spring.util.Json;
import fi.valnotia.ai.spring.util.SseUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;

/**
 * <p>Spring service for interacting with the OpenAI Responses API.</p>
 */
@Component
@ConditionalOnProviderConfigured(ResponsesApiService.class)
@AbstractConnector.UseDefaultConnector(BasicConnector.class)
public class ResponsesApiService implements ChatApi {

	/**
	 * The status values that the response classes' isSuccess counts as success.
	 */
	static final Set<String> FINISH_REASONS_OK = Set.of("completed");
	private final GenericConnector connector;
	private final TokenLogService tokenLogService;

	@Autowired
	public ResponsesApiService(GenericConnector connector, TokenLogService tokenLogService, AsyncRunner asyncRunner) {
		this.connector = connector;
		this.tokenLogService = tokenLogService;
	}

	@Override
	public ChatResponse send(ChatPrompt prompt) {
		String body = generateRequest(prompt);
		var builder = connector.builder(ResponsesApiService.class, prompt, ChatApi.class).body(body);

		ChatResponse response;
		// Streaming is off unless the prompt's boolean "stream" property is true.
		if (prompt.getBooleanProperty("stream").orElse(false)) {
			response = makeStreamingRequest(builder, prompt);
		}
		else {
			response = makeNonStreamingRequest(builder, prompt);
		}
		
		// Usage is logged on both paths before the caller receives the response.
		tokenLogService.logRequestTokenUsage(response);
		return response;
	}

	private static String generateRequest(ChatPrompt prompt) {
		return Json.JSON_MAPPER.writeValueAsString(ResponsesApiRequest.of(prompt));
	}
	
	private ResponsesApiStreamingResponse makeStreamingRequest(AbstractConnector.ApiRequestBuilder builder, ChatPrompt prompt) {
		// The response's SSE consumer is handed to sendStreaming, and the same object is returned
		// for the caller to read from.
		var response = new ResponsesApiStreamingResponse(prompt);
		builder.sendStreaming(response.sseConsumer(), createLogParameters("ChatRequest"));
		return response;
	}

	private ResponsesApiResponse makeNonStreamingRequest(AbstractConnector.ApiRequestBuilder builder, ChatPrompt prompt) {
		RResponse response;
		try {
			response = builder.send(
					createLogParameters("ChatRequest"), 
					RResponse.class);
			return new ResponsesApiResponse(prompt, response);
		} catch (JacksonException e) {
			throw new ApiResponseException(e, "Failed parsing OpenAI response");
		}
	}

	@Override
	public ChatResponse parseChatResponse(String rawResponse) {
		// The raw text carries no prompt, so one is built for OpenAi.GPT_4_O, and the result's
		// token log names that model.
		var prompt = ChatPrompt.builder(OpenAi.GPT_4_O).build();
		if (SseUtils.isStreamResponse(rawResponse)) {
			var chatResponse = new ResponsesApiStreamingResponse(prompt);
			// Each event is fed in order, then the stream is ended explicitly, since no live
			// connection will do it.
			SseUtils.handleStreamContent(rawResponse, chatResponse::addResult, REvent.class);
			chatResponse.handleStreamEnd();
			return chatResponse;
		}
		else {
			return new ResponsesApiResponse(prompt, Json.JSON_MAPPER.readValue(rawResponse, RResponse.class));
		}
	}

}
