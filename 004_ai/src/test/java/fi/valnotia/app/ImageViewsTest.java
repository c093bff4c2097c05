package fi.valnotia.app;

import static org.assertj.core.api.Assertions.assertThat;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.messages.MessageInput;
import com.vaadin.flow.component.upload.Upload;

import fi.valnotia.ai.spring.chat.event.SimpleUserEvent;
import fi.valnotia.ai.vaadin.cs.ChatAttachmentRepository;
import fi.valnotia.ai.vaadin.cs.component.AiChatComponent;
import fi.valnotia.ai.vaadin.cs.component.ChatAvatarImageItem;
import fi.valnotia.ai.vaadin.cs.component.ImageWizardChatContainer;
import fi.valnotia.ai.vaadin.cs.component.form.AiFileDialog;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The image helper's model calls the image function; the image is shown and stored with the
 * chat. The wizard's /generate draws with the chosen image model, and an uploaded image becomes
 * a prompt. Image generation from a prompt.
 */
class ImageViewsTest extends ViewTestBase {

	@Autowired
	ChatAttachmentRepository chatAttachmentRepository;

	@Test
	void imageHelperDrawsAndStoresTheImage() {
		var chat = (AiChatComponent) navigate(ImageHelperView.class).getChatComponent();
		send("An image of a red lighthouse at dusk");
		await(() -> !$(ChatAvatarImageItem.class).all().isEmpty());
		await(() -> !chatAttachmentRepository.findChatAttachmentsByChat(chat.getChat()).isEmpty());
		assertThat(chatAttachmentRepository.findChatAttachmentsByChat(chat.getChat()).getFirst().getMimeType()).startsWith("image/");
	}

	@Test
	void imageWizardGeneratesWithTheChosenModel() {
		var chat = (AiChatComponent) navigate(ImageWizardView.class).getChatComponent();
		// The wizard lays out its input and messages once the browser reports its width, which no
		// browser does here: the text goes in through the container, the image is seen stored.
		((ImageWizardChatContainer) chat.getChatMessageContainer()).send("/generate --msg \"an image of a lighthouse\" --model gpt-image-1-high --aspect-ratio 1:1");
		await(() -> chat.getChat().getId() > 0 && !chatAttachmentRepository.findChatAttachmentsByChat(chat.getChat()).isEmpty());
	}

	@Test
	void imageWizardTurnsAnUploadedImageIntoAPrompt() {
		var chat = (AiChatComponent) navigate(ImageWizardView.class).getChatComponent();
		// The form is laid out only once a browser reports its width: its button is clicked directly.
		Button fromFile = $(Button.class, ((ImageWizardChatContainer) chat.getChatMessageContainer()).getForm()).withText("Image to prompt").single();
		ComponentUtil.fireEvent(fromFile, new ClickEvent<>(fromFile));
		Upload upload = $(Upload.class, $(AiFileDialog.class).single()).single();
		outsideLock(upload);
		test(upload).upload("boat.png", "image/png", new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		test($(Button.class, $(AiFileDialog.class).single()).withText("Send").single()).click();
		// The model's description of the image goes on as the user's message.
		await(() -> chat.getChat().listEvents(SimpleUserEvent.class).stream().anyMatch(e -> e.message().contains("image/png")));
	}

	@Test
	void fileDialogWithoutAcceptedTypesTakesAnyFile() {
		navigate(ImageWizardView.class);
		var dialog = new AiFileDialog(file -> { });
		dialog.open();
		Upload upload = $(Upload.class, dialog).single();
		outsideLock(upload);
		test(upload).upload("notes.txt", "text/plain", "Harbour".getBytes(StandardCharsets.UTF_8));
		assertThat($(Button.class, dialog).withText("Send").single().isEnabled()).isTrue();
	}

	@Test
	void imageGenerationDrawsFromAPrompt() {
		navigate(ImageGenerationView.class);
		test($(MessageInput.class).single()).send("A blue boat");
		await(() -> !$(Image.class).all().isEmpty());
	}
}
