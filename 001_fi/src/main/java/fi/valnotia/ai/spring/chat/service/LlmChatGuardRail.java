package fi.valnotia.ai.spring.chat.service;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.event.ChatEventWrapper;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.json.JsonSpec;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A guard rail that evaluates user messages by sending them to an LLM with a
 * prompt that returns a JSON {@link ChatGuardRail.GuardRailResult}. Extend this class
 * and implement {@link #createPrompt(List)} to define the guard rail behaviour.
 */
public abstract class LlmChatGuardRail implements ChatGuardRail {

	private static final Logger LOG = LoggerFactory.getLogger(LlmChatGuardRail.class);
	private static final JsonSpec<GuardRailResult> RESPONSE_TYPE = JsonSpec.of(GuardRailResult.class);

	private final ChatApi chatApi;
	/**
	 * Returned when createPrompt gives null or the LLM call or parsing fails. With the
	 * one-argument constructor this is ALLOW, so errors let the message through.
	 */
	private final GuardRailResult defaultResponse;

	public LlmChatGuardRail(ChatApi chatApi) {
		this(chatApi, GuardRailResult.ALLOW);
	}

	public LlmChatGuardRail(ChatApi chatApi, GuardRailResult defaultResponse) {
		this.chatApi = Objects.requireNonNull(chatApi, "ChatApi is required");
		this.defaultResponse = defaultResponse;
	}

	@Override
	public GuardRailResult check(List<ChatEventWrapper> events) {

		ChatPrompt guardrailPrompt = createPrompt(events);

		if (guardrailPrompt == null) {
			return defaultResponse;
		}

		// Forces the JSON response format of GuardRailResult, whatever format the subclass set.
		ChatPrompt prompt = guardrailPrompt.builder()
				.setResponseFormat(RESPONSE_TYPE)
				.build();

		// Any failure, including empty text or JSON that does not parse, falls back to the default
		// result.
		try {
			ChatResponse response = chatApi.send(prompt);
			String json = response.getTextContent().orElseThrow(() -> new IllegalStateException("Empty guardrail response"));
			return RESPONSE_TYPE.parse(json);
		} catch (Exception e) {
			LOG.error("Guardrail prompt evaluation failed", e);
			return defaultResponse;
		}

	}

	/**
	 * Creates the guard rail prompt to evaluate the user message.
	 *
	 * @param events The list of all events so far including the latest user message
	 * @return The prompt to send to the LLM or null if guard rail should be ignored
	 */
	protected abstract ChatPrompt createPrompt(List<ChatEventWrapper> events);

}
