/*
 * Four tests on the chat view. The first uploads a text file, sends a message and checks both the
 * answer and the stored chat: tool name, provider and the user and assistant events. The second
 * sends the redirect's arguments as text, confirms the dialog and expects the image helper to
 * carry on the same chat. The last two check the parameter form: a whole-number row left without a
 * value saves no parameter, and a map holding a list and a large long is read back equal.
 */
package fi.valnotia.app;

import static org.assertj.core.api.Assertions.assertThat;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.menubar.MenuBarTester;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;

import fi.valnotia.ai.spring.chat.event.AssistantEvent;
import fi.valnotia.ai.spring.chat.event.SimpleUserEvent;
import fi.valnotia.ai.spring.chat.persistence.ChatRepository;
import fi.valnotia.ai.vaadin.cs.ChatLoadingService;
import fi.valnotia.ai.vaadin.cs.ToolConfigurationService;
import fi.valnotia.ai.vaadin.cs.UserProfileService;
import fi.valnotia.ai.vaadin.cs.component.AiChatComponent;
import fi.valnotia.ai.vaadin.cs.component.form.KeyValueInput;
import fi.valnotia.ai.vaadin.cs.component.form.KeyValueMapForm;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A chat message with an attached file is answered by the selected model (streamed), and the
 * turn is stored in 001's chat tables. The model's redirect function asks the user and, on
 * confirm, opens the tool it named.
 */
class ChatViewTest extends ViewTestBase {

	@Autowired
	ChatLoadingService chatLoadingService;

	@Autowired
	UserProfileService userProfileService;

	@Autowired
	ToolConfigurationService toolConfigurationService;

	@Test
	void answersWithTheAttachedFileAndStoresTheTurn() {
		ChatView view = navigate(ChatView.class);
		test($(Upload.class).single()).upload("notes.txt", "text/plain", "Lighthouse keeper notes".getBytes(StandardCharsets.UTF_8));
		roundTrip();

		send("Summarise my file");
		await(() -> lastBubble().contains("That is"));

		// The stand-in model saw the file's text in the conversation.
		assertThat(lastBubble()).contains("Lighthouse keep");
		// The chat is loaded by the component's chat id together with the signed-in user's
		// identity.
		var chat = chatLoadingService.findChatWithEvents(view.getChatComponent().getChatId(), userProfileService.fetchUserIdentity()).orElseThrow();
		// The tool is stored as "ChatView", the same string as the view class's simple name.
		assertThat(chat.getTool()).isEqualTo("ChatView");
		assertThat(chat.getChatTurns().getFirst().getModel().provider()).contains("openai");
		// containsExactly means there is exactly one user event, holding only the sent text; the
		// upload adds no user event of its own.
		assertThat(chat.listEvents(SimpleUserEvent.class)).extracting(SimpleUserEvent::message).containsExactly("Summarise my file");
		// anyMatch lets other assistant events sit next to the one that quotes the file's text.
		assertThat(chat.listEvents(AssistantEvent.class)).extracting(AssistantEvent::message).anyMatch(m -> m.contains("Lighthouse keep"));
	}

	@Test
	void redirectsToTheToolTheModelNamesOnConfirm() {
		String chatId = navigate(ChatView.class).getChatComponent().getChatId();
		// The text carries a tool id and a reasoning; image-helper is the id expected to lead to
		// ImageHelperView, and the reasoning must reappear in the confirm dialog.
		send("toolId: image-helper reasoning: \"Images are drawn there\"");
		await(() -> $(Dialog.class).all().stream().anyMatch(Dialog::isOpened));

		Dialog dialog = $(Dialog.class).all().stream().filter(Dialog::isOpened).findFirst().orElseThrow();
		assertThat(text(dialog)).contains("Images are drawn there");
		// The dialog's first button is taken as the confirm button.
		test($(Button.class, dialog).all().getFirst()).click();
		await(() -> getCurrentView() instanceof ImageHelperView);
		// The redirect keeps the conversation: the image helper's chat must have the id read from
		// ChatView before sending.
		assertThat(((AiChatComponent) ((ImageHelperView) getCurrentView()).getChatComponent()).getChatId()).isEqualTo(chatId);
	}

	@Test
	@WithStubUser(admin = true)
	void configurationSavesWithAnIntegerParameterLeftEmpty() {
		navigate(ChatView.class);
		send("/configure");
		KeyValueMapForm parameters = $(KeyValueMapForm.class).single();
		// The dropdown's first item adds a whole-number row: it gets a key and no value.
		new MenuBarTester<>($(MenuBar.class, parameters).single()).clickItem(1, 0);
		// The last KeyValueInput is the row the menu click just added; its text field gets the
		// key, and its value stays empty.
		test($(TextField.class, $(KeyValueInput.class, parameters).last()).single()).setValue("max_tokens");

		Dialog dialog = $(Dialog.class).all().stream().filter(Dialog::isOpened).findFirst().orElseThrow();
		// Save is found by its literal English text.
		test($(Button.class, dialog).withText("Save").single()).click();
		// The dialog closes, so the save went through despite the empty whole-number value, and no
		// max_tokens parameter may be stored for ChatView.
		assertThat(dialog.isOpened()).isFalse();
		assertThat(toolConfigurationService.getParameter("ChatView", "max_tokens")).isEmpty();
	}

	@Test
	void parameterFormReadsBackAValueItOnlyShows() {
		// Navigating first gives the form a current UI to be built in.
		navigate(ChatView.class);
		// 12345678901 is above the int maximum of 2147483647, so it must come back as a Long, and
		// the stop value as a list, for the map to compare equal.
		Map<String, Object> parameters = Map.of("stop", List.of("END"), "seed", 12345678901L);

		assertThat(new KeyValueMapForm(parameters).getValue()).isEqualTo(parameters);
	}
}
