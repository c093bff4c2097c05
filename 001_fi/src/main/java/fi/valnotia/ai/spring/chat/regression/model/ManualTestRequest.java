package fi.valnotia.ai.spring.chat.regression.model;

import fi.valnotia.ai.spring.chat.prompt.Message;

import java.util.List;
import java.util.Map;

/**
 * Request to execute a manual test.
 *
 * <p>
 * Supports prompt overrides for model, provider, system prompt, and parameters.
 *
 * @param testClass the test class to run the test against
 */
public record ManualTestRequest(String testClass, Long testCaseId, String model, String provider, String systemMessage,
		Map<String, Object> parameters, List<ManualTestMessage> messages) {

	/**
	 * Builds a {@link PromptConfiguration} from the override fields. Null fields mean
	 * "no override".
	 */
	public PromptConfiguration toPromptConfiguration() {
		// The parameters map is passed through as is. An empty map is later treated by applyTo as
		// no override.
		return new PromptConfiguration(model, provider, systemMessage, parameters);
	}

	/**
	 * Returns true if any prompt overrides are set.
	 */
	public boolean hasPromptOverrides() {
		// An empty parameter map does not count as an override, matching applyTo.
		return model != null || provider != null || systemMessage != null
				|| (parameters != null && !parameters.isEmpty());
	}

	/**
	 * A single message in a manual test conversation.
	 *
	 * @param role the message role
	 * @param content the message content
	 */
	public record ManualTestMessage(Message.Role role, String content) {

		public boolean isUser() {
			return role == Message.Role.USER;
		}

		public boolean isAssistant() {
			return role == Message.Role.ASSISTANT;
		}

	}

}
