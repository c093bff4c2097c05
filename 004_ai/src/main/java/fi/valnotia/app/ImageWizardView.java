/*
 * Route "image-wizard" in the main layout. The base view runs the wizard with the injected image
 * and chat APIs, the attachment and style repositories, the user profile service and the async
 * runner. This class only fixes the providers: GPT-4o at "openai" as the chat model, "openai" for
 * GPT image requests and "vertex" for Gemini image requests.
 */
package fi.valnotia.app;

import com.vaadin.flow.router.Route;

import fi.valnotia.ai.spring.AsyncRunner;
import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.image.ImageApi;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.model.OpenAi;
import fi.valnotia.ai.vaadin.cs.ChatAttachmentRepository;
import fi.valnotia.ai.vaadin.cs.ImageStyleRepository;
import fi.valnotia.ai.vaadin.cs.UserProfileService;
import fi.valnotia.ai.vaadin.cs.util.AiChatComponentFactory;
import fi.valnotia.ai.vaadin.cs.view.ImageWizardBaseView;

import jakarta.annotation.security.PermitAll;

/**
 * The image wizard: side form for model, aspect ratio, count, style and input images; FLUX through
 * Replicate, GPT image through OpenAI, Gemini through Vertex AI.
 */
@Route(value = "image-wizard", layout = MainLayout.class)
@PermitAll
public class ImageWizardView extends ImageWizardBaseView {

	private static final long serialVersionUID = 1L;

	public ImageWizardView(AiChatComponentFactory factory, ImageApi imageApi, ChatApi chatApi, ChatAttachmentRepository chatAttachmentRepository,
			ImageStyleRepository imageStyleRepository, UserProfileService userProfileService, AsyncRunner asyncRunner) {
		super(factory, imageApi, chatApi, chatAttachmentRepository, imageStyleRepository, userProfileService, asyncRunner);
	}

	@Override
	protected Model<ChatApi> getChatModel() {
		// A new model object is built on each call, with the same provider name that
		// getGptImageProvider returns.
		return OpenAi.GPT_4_O.withProvider("openai");
	}

	@Override
	protected String getGptImageProvider() {
		return "openai";
	}

	@Override
	protected String getGeminiImageProvider() {
		return "vertex";
	}
}
