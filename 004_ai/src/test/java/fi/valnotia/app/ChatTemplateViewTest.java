/*
 * Sends a message through the template chat, then opens the template editor with /edit_prompt and
 * swaps the template's model line. It sends again and checks in the stored chat that the two turns
 * used the two models, and that the template's web search answers with citations. The finally
 * block writes the original template text back to the resource store, so the edit doesn't carry
 * over to later tests.
 */
package fi.valnotia.app;

import static org.assertj.core.api.Assertions.assertThat;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.textfield.TextArea;

import fi.valnotia.ai.vaadin.cs.ChatLoadingService;
import fi.valnotia.ai.vaadin.cs.UserProfileService;
import fi.valnotia.ai.vaadin.cs.component.form.FormDialog;
import fi.valnotia.ai.vaadin.cs.util.FormUtils;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The prompt comes from the template file; an admin's /edit_prompt changes it for the next
 * message.
 */
class ChatTemplateViewTest extends ViewTestBase {

	@Autowired
	ChatLoadingService chatLoadingService;

	@Autowired
	UserProfileService userProfileService;

	@Test
	@WithStubUser(admin = true)
	void answersFromTheTemplateAndAppliesTheEditedOne() {
		ChatTemplateView view = navigate(ChatTemplateView.class);
		send("Ths is a tst");
		await(() -> lastBubble().contains("You said: Ths is a tst"));

		send("/edit_prompt");
		// Filtering on isOpened picks the dialog that /edit_prompt has just opened, among any
		// FormDialogs present.
		FormDialog<?, ?> dialog = $(FormDialog.class).all().stream().filter(FormDialog::isOpened).findFirst().orElseThrow();
		TextArea template = $(TextArea.class, dialog).single();
		String original = template.getValue();
		try {
			// The replace matches only the exact line "model = gpt-4o" with its newline. If the
			// template's line differs, the text stays unchanged and the model check below fails on
			// the second turn.
			test(template).setValue(original.replace("model = gpt-4o\n", "model = gpt-4o-mini\n"));
			// The dialog's single button saves the edited template, which takes effect from the
			// next message on.
			test($(Button.class, dialog).single()).click();
			send("Anothr one");
			await(() -> lastBubble().contains("You said: Anothr one"));

			var chat = chatLoadingService.findChatWithEvents(view.getChatComponent().getChatId(), userProfileService.fetchUserIdentity()).orElseThrow();
			// There is one turn per message, in order: the first used the template as loaded and
			// the second the edited one.
			assertThat(chat.getChatTurns()).extracting(t -> t.getModel().name()).containsExactly("gpt-4o", "gpt-4o-mini");

			// The template offers the web search, answered by the Perplexity stand-in (with its [n] citations).
			send("Search the web for Bengtskär");
			await(() -> lastBubble().contains("Web-search-tool returned: You said: Search the web for Bengtskär") && lastBubble().contains("[1]"));
		} finally {
			FormUtils.ResourceFileStore.asConcurrent("/templates/chat-template.txt").setValue(original);
		}
	}
}
