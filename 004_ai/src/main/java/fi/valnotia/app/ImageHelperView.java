/*
 * Image chat at route "image-helper", also registered as a target for tool redirects.
 * createChatPrompt sends GPT-4o a streamed prompt holding the history and the function spec of
 * ImageTool. ImageTool.class is also handed to the base view, and createImagePrompt turns a prompt
 * string into a request to GPT Image 1 for a 1024x1024 image. The chat container is created in
 * preInit, because the base constructor calls that hook before this class's own constructor body
 * runs.
 */
package fi.valnotia.app;

import com.vaadin.flow.router.Route;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.function.FunctionSpec;
import fi.valnotia.ai.spring.chat.function.annotation.FunctionName;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.image.ImageApi;
import fi.valnotia.ai.spring.image.ImagePrompt;
import fi.valnotia.ai.spring.image.prompt.ImageGenerationPrompt;
import fi.valnotia.ai.spring.json.annotation.Description;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.model.OpenAi;
import fi.valnotia.ai.tool.ToolRedirectTarget;
import fi.valnotia.ai.vaadin.cs.ChatAttachmentRepository;
import fi.valnotia.ai.vaadin.cs.component.ChatMessageContainer;
import fi.valnotia.ai.vaadin.cs.util.AiChatComponentFactory;
import fi.valnotia.ai.vaadin.cs.view.ImageHelperBaseView;

import jakarta.annotation.security.PermitAll;

import java.util.List;
import java.util.Optional;

/**
 * A chat whose model draws images through the image function; the images are stored with the chat.
 */
@Route(value = "image-helper", layout = MainLayout.class)
@PermitAll
@ToolRedirectTarget(nameTranslationKey = "viewTitle.ImageHelperView", aiDescription = "Creates images from a description in a chat.")
public class ImageHelperView extends ImageHelperBaseView {

	private static final long serialVersionUID = 1L;

	/**
	 * Both models are fixed in this class; the user does not choose them.
	 */
	private static final Model<ChatApi> CHAT_MODEL = OpenAi.GPT_4_O.withProvider("openai");
	private static final Model<ImageApi> IMAGE_MODEL = OpenAi.GPT_IMAGE_1.withProvider("openai");
	private static final String SYSTEM_MESSAGE = "You help the user to create images. When the user wants an image, call the image function with a detailed prompt in English.";

	/**
	 * Set in preInit, which the base constructor calls before this class's fields are initialised.
	 */
	private ChatMessageContainer chatContainer;

	public ImageHelperView(AiChatComponentFactory factory, ImageApi imageApi, ChatAttachmentRepository chatAttachmentRepository) {
		// This must be the same record whose spec createChatPrompt advertises, or the function
		// call the model sends would not match the class the base view is given.
		super(factory, imageApi, chatAttachmentRepository, ImageTool.class);
	}

	@Override
	protected void preInit() {
		// The field has no initialiser. An initialiser, even "= null", would run after the base
		// constructor and overwrite the container set here.
		chatContainer = new ChatMessageContainer();
	}

	@Override
	protected ChatMessageContainer getChatContainer() {
		return chatContainer;
	}

	@Override
	protected ChatPrompt createChatPrompt(Optional<String> systemMessage, List<Message> chatHistoryMessages) {
		// A system message from the caller replaces the default completely rather than adding to
		// it.
		return ChatPrompt.builder(CHAT_MODEL)
				.setParameter("stream", true)
				.add(Message.system(systemMessage.orElse(SYSTEM_MESSAGE)))
				.addAll(chatHistoryMessages)
				.add(FunctionSpec.of(ImageTool.class))
				.build();
	}

	@Override
	protected ImagePrompt createImagePrompt(String prompt) {
		// Only the prompt and a fixed size parameter are set; no other image options are given.
		return ImageGenerationPrompt.builder(IMAGE_MODEL)
				.setPrompt(prompt)
				.setParameter("size", "1024x1024")
				.build();
	}

	/**
	 * The function name, the descriptions and the record component names make up the spec the
	 * model sees, so renaming a component changes the argument name the model must send.
	 */
	@FunctionName("generate_image")
	@Description("Generates an image from a prompt and shows it to the user")
	public record ImageTool(@Description("A detailed image prompt in English") String prompt,
			@Description("A short file name for the image, without extension") String filename) implements ImageGenerationTool {

		@Override
		public String getPrompt() {
			return prompt;
		}

		@Override
		public Optional<String> getFilename() {
			// The model may leave filename out of its call; a null becomes an empty Optional.
			return Optional.ofNullable(filename);
		}
	}
}
