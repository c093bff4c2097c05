/*
 * Route "image-generation" in the main layout. The base view does the generating and storing, and
 * this class only passes it the image API, the chat repository, the chat loading service, the
 * attachment repository and the user profile service. No chat model is wired in here.
 */
package fi.valnotia.app;

import com.vaadin.flow.router.Route;

import fi.valnotia.ai.spring.chat.persistence.ChatRepository;
import fi.valnotia.ai.spring.image.ImageApi;
import fi.valnotia.ai.vaadin.cs.ChatAttachmentRepository;
import fi.valnotia.ai.vaadin.cs.ChatLoadingService;
import fi.valnotia.ai.vaadin.cs.UserProfileService;
import fi.valnotia.ai.vaadin.cs.view.ImageGenerationBaseView;

import jakarta.annotation.security.PermitAll;

/**
 * Image generation from a prompt, without a chat model in between.
 */
@Route(value = "image-generation", layout = MainLayout.class)
@PermitAll
public class ImageGenerationView extends ImageGenerationBaseView {

	private static final long serialVersionUID = 1L;

	public ImageGenerationView(ImageApi imageApi, ChatRepository chatRepository, ChatLoadingService chatLoadingService,
			ChatAttachmentRepository chatAttachmentRepository, UserProfileService userProfileService) {
		super(imageApi, chatRepository, chatLoadingService, chatAttachmentRepository, userProfileService);
	}
}
