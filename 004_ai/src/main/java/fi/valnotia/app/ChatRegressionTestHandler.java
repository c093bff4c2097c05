package fi.valnotia.app;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.event.ChatEventWrapper;
import fi.valnotia.ai.spring.chat.persistence.entity.UserIdentity;
import fi.valnotia.ai.spring.chat.persistence.util.ChatEventUtils;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.regression.entity.RegressionTestCase;
import fi.valnotia.ai.spring.chat.regression.RegressionTestHandler;
import fi.valnotia.ai.spring.chat.regression.RegressionTestService;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.vaadin.cs.UserProfileService;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * The prompt of the app's chat API: its system message and the chat so far, for the model named by
 * {@code app.chat.model} (at {@code app.chat.provider}). Regression tests of the chat run through it too.
 */
@Primary
@Component
public class ChatRegressionTestHandler implements RegressionTestHandler {

	private final UserProfileService userProfileService;
	private final Model<ChatApi> model;
	private final String systemMessage;

	public ChatRegressionTestHandler(UserProfileService userProfileService,
			@Value("${app.chat.model:gpt-4o}") String model,
			@Value("${app.chat.provider:#{null}}") String provider,
			@Value("${app.chat.system-message:You are a helpful assistant.}") String systemMessage) {
		this.userProfileService = userProfileService;
		this.model = new Model<>(model, provider);
		this.systemMessage = systemMessage;
	}

	@Override
	public ChatPrompt createPrompt(RegressionTestCase testCase, List<ChatEventWrapper> events) {
		// A regression test's simulated events share one turn id, so each of them is a message of its own, in order.
		boolean simulated = events.stream().allMatch(e -> RegressionTestService.SIMULATED_ID.equals(e.turnId()));
		return ChatPrompt.builder(model)
				.add(Message.system(systemMessage))
				.addAll(simulated ? events.stream().flatMap(e -> ChatEventUtils.toMessages(List.of(e)).stream()).toList()
						: ChatEventUtils.toMessages(events))
				.build();
	}

	@Override
	public UserIdentity getUserIdentity() {
		return userProfileService.fetchUserIdentity();
	}

}
