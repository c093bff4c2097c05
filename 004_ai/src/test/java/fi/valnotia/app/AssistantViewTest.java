package fi.valnotia.app;

import com.vaadin.flow.component.upload.Upload;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * A question about an uploaded file is answered through the OpenAI assistant, citing the file.
 */
class AssistantViewTest extends ViewTestBase {

	@Test
	void answersAboutTheUploadedFile() {
		navigate(AssistantView.class);
		outsideLock($(Upload.class).single());
		test($(Upload.class).single()).upload("facts.txt", "text/plain", "The harbour opens at six.".getBytes(StandardCharsets.UTF_8));
		await(() -> $(com.vaadin.flow.component.messages.MessageInput.class).single().isEnabled());
		send("When does the harbour open?");
		// The answer cites the file it was found in, as a footnote.
		await(() -> lastBubble().contains("When does the harbour open?") && lastBubble().contains("1: facts.txt"));
	}
}
