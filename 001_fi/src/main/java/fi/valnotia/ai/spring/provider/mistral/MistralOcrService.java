/*
 * Runs OCR for a chat prompt. send collects the image and file contents of user messages, posts
 * one request per content through the connector, and wraps the results in a
 * MistralOcrChatResponse. It logs that response's token usage before returning it. Requests run
 * one after another in prompt order, so results line up with the collected contents. A failing
 * call does not stop the rest; it yields an empty placeholder response instead.
 */
package fi.valnotia.ai.spring.provider.mistral;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.chat.prompt.content.FileContent;
import fi.valnotia.ai.spring.chat.prompt.content.ImageContent;
import fi.valnotia.ai.spring.connector.AbstractConnector;
import fi.valnotia.ai.spring.connector.BasicConnector;
import fi.valnotia.ai.spring.connector.GenericConnector;
import fi.valnotia.ai.spring.log.TokenLogService;
import fi.valnotia.ai.spring.provider.ConditionalOnProviderConfigured;
import fi.valnotia.ai.spring.provider.mistral.model.MOcrResponse;
import fi.valnotia.ai.spring.provider.mistral.request.MOcrRequest;
import fi.valnotia.ai.spring.util.Json;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProviderConfigured(MistralOcrService.class)
@AbstractConnector.UseDefaultConnector(BasicConnector.class)
public class MistralOcrService implements ChatApi {

	private static final Logger LOG = LoggerFactory.getLogger(MistralOcrService.class);
	private final GenericConnector connector;
	private final TokenLogService tokenLogService;

	public MistralOcrService(GenericConnector connector, TokenLogService tokenLogService) {
		this.connector = connector;
		this.tokenLogService = tokenLogService;
	}

	@Override
	public MistralOcrChatResponse send(ChatPrompt prompt) {
		MistralOcrChatResponse response = new MistralOcrChatResponse(prompt, getFilteredContents(prompt).stream().map(content -> process(prompt, content)).toList());
		tokenLogService.logRequestTokenUsage(response);
		return response;
	}

	/**
	 * Serializes the request built from the prompt and this content, sends it as JSON and maps the
	 * reply to MOcrResponse.
	 */
	public MOcrResponse process(ChatPrompt prompt, MessageContent filteredContent) {
		try {
			String jsonBody = Json.JSON_MAPPER.writeValueAsString(MOcrRequest.of(prompt, filteredContent));
			AbstractConnector.ApiRequestBuilder builder = connector.builder(MistralOcrService.class, prompt, ChatApi.class).body(jsonBody).addHeader("Content-Type", "application/json");
			return builder.send(createLogParameters("OcrParse"), MOcrResponse.class);
		} catch (RuntimeException e) {
			LOG.error("Error processing OCR request", e);
			// The placeholder has no pages and no usage info, so it adds nothing to the message or
			// token log, yet it still counts as a response for isSuccess.
			return new MOcrResponse(List.of(), null, null, null);
		}
	}

	/**
	 * Only user messages are scanned. Within them, only ImageContent and FileContent are kept, the
	 * two types OcrDocument.of accepts. Everything else is logged at debug level and dropped.
	 */
	private List<MessageContent> getFilteredContents(ChatPrompt prompt) {
		List<MessageContent> filteredContents = new ArrayList<>();
		for (Message message : prompt.messages()) {
			if (!message.isUser()) {
				LOG.debug("Ignoring non-user message");
				continue;
			}
			for (MessageContent content : message.getContents()) {
				if (content instanceof ImageContent || content instanceof FileContent) {
					filteredContents.add(content);
				} else {
					LOG.debug("Ignoring unsupported content type for OCR: {}", content.getClass().getSimpleName());
				}
			}
		}
		return filteredContents;
	}
}
