/*
 * Builds the view's AI chat component from an injected factory during post-construct init, then
 * hands off to the parent init, which adds that component to the layout. Subclasses must supply
 * the prompt-building callback and may adjust the builder before it is built.
 */
package fi.valnotia.ai.vaadin.cs.view;

import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.vaadin.cs.component.AiChatComponent;
import fi.valnotia.ai.vaadin.cs.util.AiChatComponentFactory;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.Optional;

public abstract class ChatBaseView extends ChatHistoryAwareView {

	private static final long serialVersionUID = 1L;

	private final AiChatComponentFactory factory;
	private AiChatComponent aiChatComponent;

	protected ChatBaseView(AiChatComponentFactory factory) {
		this.factory = factory;
	}


	@Override
	@PostConstruct
	public void init() {
		// The factory receives the concrete view class and a reference to createChatPrompt; this
		// method never calls createChatPrompt itself.
		var builder = factory.builder(this.getClass(), this::createChatPrompt);
		builder = addBuilderOptions(builder);
		aiChatComponent = builder.build();
		// The parent init adds getChatComponent() to the layout, so the component must be built
		// first; calling super.init earlier would pass a null component.
		super.init();
	}

	/**
	 * Hook for subclasses to add builder options; the default returns the builder unchanged.
	 */
	protected AiChatComponent.Builder addBuilderOptions(AiChatComponent.Builder builder) {
		return builder;
	}

	protected abstract ChatPrompt createChatPrompt(Optional<String> message, List<Message> messages);


	@Override
	public AiChatComponent getChatComponent() {
		return aiChatComponent;
	}



}
