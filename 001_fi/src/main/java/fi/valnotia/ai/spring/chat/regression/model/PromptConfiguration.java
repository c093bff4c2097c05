package fi.valnotia.ai.spring.chat.regression.model;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.model.Model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Stores the prompt configuration used for a regression test execution.
 *
 * @param model the model name used (e.g., "gpt-4", "claude-3")
 * @param provider the model provider (e.g., "openai", "anthropic"), may be null
 * @param systemMessage the system message content, may be null if not set
 * @param parameters the model parameters (temperature, max_tokens, etc.)
 */
public record PromptConfiguration(String model, String provider, String systemMessage, Map<String, Object> parameters) {

	/**
	 * Creates a PromptConfiguration from a ChatPrompt.
	 * @param prompt the prompt to extract configuration from
	 * @return a new PromptConfiguration capturing the prompt's settings
	 */
	public static PromptConfiguration from(ChatPrompt prompt) {
		// Only the first system message is captured. Any later ones are not recorded.
		String systemMessage = prompt.messages()
			.stream()
			.filter(Message::isSystem)
			.map(Message::getContent)
			.findFirst()
			.orElse(null);

		// An absent provider is stored as null.
		return new PromptConfiguration(prompt.model().name(), prompt.model().provider().orElse(null), systemMessage,
				prompt.parameters());
	}

	/**
	 * Applies this configuration's overrides to a base prompt. Only non-null fields in
	 * this configuration are applied; null fields fall through to the original value.
	 * @param original the baseline prompt to apply overrides on top of
	 * @return a new prompt with the overrides applied
	 */
	public ChatPrompt applyTo(ChatPrompt original) {
		ChatPrompt result = original;
		Model<ChatApi> newModel = resolveModel(original.model());
		// withModel is called only when the resolved model differs by equals, so an unchanged
		// model leaves the prompt untouched.
		if (!newModel.equals(original.model())) {
			result = result.withModel(newModel);
		}
		if (systemMessage != null) {
			result = replaceSystemMessage(result);
		}
		// Each entry is set individually on a builder from the current prompt. The builder is
		// taken after the model and system message steps so their results carry over.
		if (parameters != null && !parameters.isEmpty()) {
			ChatPrompt.Builder builder = result.builder();
			parameters.forEach(builder::setParameter);
			result = builder.build();
		}
		return result;
	}

	private Model<ChatApi> resolveModel(Model<ChatApi> original) {
		// Fields fall back one at a time. Model "x" with provider null keeps the original provider
		// under the new name.
		if (model == null && provider == null) {
			return original;
		}
		String resolvedName = (model != null) ? model : original.name();
		Optional<String> resolvedProvider = (provider != null) ? Optional.of(provider) : original.provider();
		return new Model<>(resolvedName, resolvedProvider);
	}

	private ChatPrompt replaceSystemMessage(ChatPrompt prompt) {
		List<Message> messages = new ArrayList<>(prompt.messages());
		// Every system message is dropped and one is put first. [system A, user, system B] becomes
		// [new system, user].
		messages.removeIf(Message::isSystem);
		messages.addFirst(Message.system(systemMessage));
		return prompt.withMessages(messages);
	}

}
