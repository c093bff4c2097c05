/*
 * Serves chat under /api/chat by filling in the two hooks the shared chat controller leaves open.
 * The caller's identity comes from the user profile service, and the prompt comes from the
 * regression test handler, so the API and its regression tests build prompts the same way. Spring
 * injects the handler by type, and the batch subclass matches that type too, so the @Primary base
 * handler is the one chosen.
 */
package fi.valnotia.app;

import fi.valnotia.ai.spring.chat.event.ChatEventWrapper;
import fi.valnotia.ai.spring.chat.persistence.ChatRepository;
import fi.valnotia.ai.spring.chat.persistence.entity.UserIdentity;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.controller.AbstractChatController;
import fi.valnotia.ai.spring.chat.service.ChatService;
import fi.valnotia.ai.vaadin.cs.UserProfileService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The chat over HTTP for the signed-in user.
 */
@RestController
@RequestMapping("/api/chat")
public class ChatApiController extends AbstractChatController {

	private final UserProfileService userProfileService;
	private final ChatRegressionTestHandler promptHandler;

	public ChatApiController(ChatRepository chatRepository, ChatService chatService,
			UserProfileService userProfileService, ChatRegressionTestHandler promptHandler) {
		super(chatRepository, chatService);
		this.userProfileService = userProfileService;
		this.promptHandler = promptHandler;
	}

	@Override
	protected UserIdentity getUserIdentity(HttpServletRequest request) {
		// The request argument is not read; the identity comes only from the user profile service.
		return userProfileService.fetchUserIdentity();
	}

	@Override
	protected ChatPrompt createPrompt(List<ChatEventWrapper> events) {
		return promptHandler.createPrompt(events);
	}
}
