/*
 * Route "history" in the main layout. All behaviour comes from the base view, which this class
 * only wires with the chat repository, the user profile service and the history configuration
 * properties that Spring injects.
 */
package fi.valnotia.app;

import com.vaadin.flow.router.Route;

import fi.valnotia.ai.spring.chat.persistence.ChatRepository;
import fi.valnotia.ai.vaadin.cs.ChatHistoryConfigurationProps;
import fi.valnotia.ai.vaadin.cs.UserProfileService;
import fi.valnotia.ai.vaadin.cs.view.ChatHistoryBaseView;

import jakarta.annotation.security.PermitAll;

/**
 * The signed-in user's chats of the tools listed under chat.history.configurations.
 */
@Route(value = "history", layout = MainLayout.class)
@PermitAll
public class ChatHistoryView extends ChatHistoryBaseView {

	private static final long serialVersionUID = 1L;

	public ChatHistoryView(ChatRepository chatRepository, UserProfileService userProfileService, ChatHistoryConfigurationProps chatHistoryConfigurationProps) {
		super(chatRepository, userProfileService, chatHistoryConfigurationProps);
	}
}
