/*
 * General chat at the root route. addBuilderOptions creates a file-aware message container from
 * MODELS and hands it to the chat component builder, together with the model names, the tool
 * redirect function handler, raw copying and downloads. createChatPrompt then reads the selected
 * model and the uploaded files back from that same container. The container field is the state the
 * two methods share, so createChatPrompt depends on addBuilderOptions having run first; until then
 * the field is null.
 */
package fi.valnotia.app;

import com.vaadin.flow.router.Route;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.model.Amazon;
import fi.valnotia.ai.spring.model.Anthropic;
import fi.valnotia.ai.spring.model.Google;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.model.OpenAi;
import fi.valnotia.ai.spring.model.Perplexity;
import fi.valnotia.ai.tool.ToolRedirectService;
import fi.valnotia.ai.vaadin.cs.component.AiChatComponent;
import fi.valnotia.ai.vaadin.cs.component.ChatMessageActionButtonFactory.CopyConfig;
import fi.valnotia.ai.vaadin.cs.component.ChatMessageActionButtonFactory.DownloadConfig;
import fi.valnotia.ai.vaadin.cs.component.ChatWithFilesMessageContainer;
import fi.valnotia.ai.vaadin.cs.convert.MessageContentConversionService;
import fi.valnotia.ai.vaadin.cs.util.AiChatComponentFactory;
import fi.valnotia.ai.vaadin.cs.view.ChatBaseView;

import jakarta.annotation.security.PermitAll;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The general chat (root route): the user picks a model of any configured provider, attaches files,
 * and the model may send the user to a better suited tool.
 */
@Route(value = "", layout = MainLayout.class)
@PermitAll
public class ChatView extends ChatBaseView {

	private static final long serialVersionUID = 1L;

	/**
	 * Chat models by provider name (llm.providers.*), in the order the model select lists them.
	 */
	static final Map<Model<ChatApi>, String> MODELS = new LinkedHashMap<>();
	static {
		// Each key pairs a model with a provider name, and the value is the label shown in the
		// select. The LinkedHashMap keeps insertion order, so GPT-4o is listed first.
		MODELS.put(OpenAi.GPT_4_O.withProvider("openai"), "GPT-4o");
		// One vendor can appear under a different provider: GPT-4o mini goes through the
		// "responses" provider instead of "openai".
		MODELS.put(OpenAi.GPT_4_O_MINI.withProvider("responses"), "GPT-4o mini (Responses API)");
		MODELS.put(Anthropic.CLAUDE_3_5_SONNET.withProvider("anthropic"), "Claude 3.5 Sonnet");
		MODELS.put(Google.GEMINI_2_FLASH.withProvider("vertex"), "Gemini 2.0 Flash");
		MODELS.put(Amazon.AMZN_TITAN_TEXT_G1_EXPRESS.withProvider("amazon"), "Titan Text Express");
		MODELS.put(Perplexity.SONAR.withProvider("perplexity"), "Perplexity Sonar");
	}

	/**
	 * Used only when createChatPrompt receives an empty system message.
	 */
	private static final String SYSTEM_MESSAGE = "You are a helpful assistant. Answer in the language of the user.";

	private final MessageContentConversionService conversionService;
	private final ToolRedirectService toolRedirectService;
	/**
	 * Assigned in addBuilderOptions, not in the constructor.
	 */
	private ChatWithFilesMessageContainer container;

	public ChatView(AiChatComponentFactory factory, MessageContentConversionService conversionService, ToolRedirectService toolRedirectService) {
		super(factory);
		this.conversionService = conversionService;
		this.toolRedirectService = toolRedirectService;
	}

	@Override
	protected AiChatComponent.Builder addBuilderOptions(AiChatComponent.Builder builder) {
		// A new container is created each time the builder is configured, and the field then
		// points at it, so prompts read the latest one.
		container = new ChatWithFilesMessageContainer(conversionService, MODELS);
		return builder.withChatMessageContainer(container)
				.withModelNames(MODELS)
				.withFunctionCallHandler(toolRedirectService.getFunctionCallHandler())
				.withCopyConfig(CopyConfig.raw())
				.withDownloadConfig(DownloadConfig.enabled());
	}

	@Override
	protected ChatPrompt createChatPrompt(Optional<String> systemMessage, List<Message> messages) {
		// Streaming is requested for every prompt. The system message passes through the tool
		// redirect service together with this view's class, and the same service's function spec
		// is added last, so the model can answer with the call that the function handler set in
		// addBuilderOptions receives.
		ChatPrompt.Builder builder = ChatPrompt.builder(container.getSelectedModel())
				.setParameter("stream", true)
				.add(toolRedirectService.appendSystemMessage(getClass(), systemMessage.orElse(SYSTEM_MESSAGE)));
		// The attached files go before the conversation, as content the whole chat refers to.
		if (!container.getUploadedContents().isEmpty()) {
			// All uploaded contents go into one user message between the system message and the
			// history; with no uploads the prompt is just the system message, the history and the
			// function spec.
			builder.add(Message.user(container.getUploadedContents()));
		}
		return builder.addAll(messages)
				.add(toolRedirectService.getFunctionSpec())
				.build();
	}
}
