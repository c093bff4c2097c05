package fi.valnotia.app;

import com.vaadin.flow.router.Route;

import fi.valnotia.ai.vaadin.cs.HasValueGetterSetter;
import fi.valnotia.ai.vaadin.cs.util.AiChatComponentFactory;
import fi.valnotia.ai.vaadin.cs.util.FormUtils;
import fi.valnotia.ai.vaadin.cs.view.ChatTemplateBaseView;

import jakarta.annotation.security.PermitAll;

/**
 * A chat whose prompt comes from the template file /templates/chat-template.txt; an admin edits it
 * with /edit_prompt.
 */
@Route(value = "chat-template", layout = MainLayout.class)
@PermitAll
public class ChatTemplateView extends ChatTemplateBaseView {

	private static final long serialVersionUID = 1L;

	/**
	 * Static: the base class reads the store before this class's fields are set.
	 */
	private static final HasValueGetterSetter<String> TEMPLATE = FormUtils.ResourceFileStore.asConcurrent("/templates/chat-template.txt");

	public ChatTemplateView(AiChatComponentFactory aiChatComponentFactory) {
		super(aiChatComponentFactory);
	}

	@Override
	protected HasValueGetterSetter<String> getResourceStore() {
		return TEMPLATE;
	}
}
