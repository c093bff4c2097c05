/*
 * Hosts an image generation component inside the history-aware view layout, so the parent init
 * adds it and a chatId query parameter can reopen a chat. The component is created from the
 * injected services together with the concrete view class.
 */
package fi.valnotia.ai.vaadin.cs.view;

import fi.valnotia.ai.spring.chat.persistence.ChatRepository;
import fi.valnotia.ai.spring.image.ImageApi;
import fi.valnotia.ai.vaadin.cs.ChatAttachmentRepository;
import fi.valnotia.ai.vaadin.cs.ChatLoadingService;
import fi.valnotia.ai.vaadin.cs.UserProfileService;
import fi.valnotia.ai.vaadin.cs.component.AiImageComponent;

public class ImageGenerationBaseView extends ChatHistoryAwareView {

	private static final long serialVersionUID = 1L;
	
	private final AiImageComponent aiImageComponent;
	
	public ImageGenerationBaseView(ImageApi imageApi, ChatRepository chatRepository, ChatLoadingService chatLoadingService, ChatAttachmentRepository chatAttachmentRepository, UserProfileService userProfileService) {
		// Built in the constructor, so it already exists when the post-construct init adds it.
		this.aiImageComponent = new AiImageComponent(imageApi, chatRepository, chatLoadingService, chatAttachmentRepository, userProfileService, this.getClass());
	}

	@Override
	public AiImageComponent getChatComponent() {
		return aiImageComponent;
	}
	
	@Override
	public boolean isFullSize() {
		// Returning false makes the parent init skip setSizeFull.
		return false;
	}

}
