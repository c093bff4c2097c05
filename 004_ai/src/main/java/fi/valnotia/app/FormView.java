/*
 * Route "form" in the main layout. The base view does the work, given a chat API, the form
 * handler, the chat and prompt repositories and the chat component factory. The path segment after
 * "form/" names the form, as the main layout's "form/meeting_invitation" link shows.
 */
package fi.valnotia.app;

import com.vaadin.flow.router.Route;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.persistence.ChatRepository;
import fi.valnotia.ai.vaadin.cs.PromptRepository;
import fi.valnotia.ai.vaadin.cs.form.FormHandler;
import fi.valnotia.ai.vaadin.cs.util.AiChatComponentFactory;
import fi.valnotia.ai.vaadin.cs.view.FormBaseView;

import jakarta.annotation.security.PermitAll;

/**
 * A form chat: "form/&lt;name&gt;" shows the fields of /forms/&lt;name&gt;.yaml.
 */
@Route(value = "form", layout = MainLayout.class)
@PermitAll
public class FormView extends FormBaseView {

	private static final long serialVersionUID = 1L;

	public FormView(ChatApi chatApi, FormHandler formHandler, ChatRepository chatRepository, PromptRepository promptRepository, AiChatComponentFactory factory) {
		super(chatApi, formHandler, chatRepository, promptRepository, factory);
	}
}
