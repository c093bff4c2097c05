/*
 * Builds the same chat prompt as the primary handler but reports that it supports the batch API.
 * It reads its provider from app.chat.batch-provider, so batch runs can use a different provider
 * from live chat.
 */
package fi.valnotia.app;

import fi.valnotia.ai.vaadin.cs.UserProfileService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The app's chat, its regression tests run through the batch API.
 */
@Component
public class ChatBatchRegressionTestHandler extends ChatRegressionTestHandler {

	/**
	 * The model and the system message use the same keys and defaults as the base handler; only
	 * the provider key differs, and it defaults to null.
	 */
	public ChatBatchRegressionTestHandler(UserProfileService userProfileService,
			@Value("${app.chat.model:gpt-4o}") String model,
			@Value("${app.chat.batch-provider:#{null}}") String provider,
			@Value("${app.chat.system-message:You are a helpful assistant.}") String systemMessage) {
		super(userProfileService, model, provider, systemMessage);
	}

	@Override
	public boolean supportsBatchApi() {
		return true;
	}
}
