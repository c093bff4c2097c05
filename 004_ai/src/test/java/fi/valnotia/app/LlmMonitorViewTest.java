package fi.valnotia.app;

import static org.assertj.core.api.Assertions.assertThat;

import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;

import fi.valnotia.ai.spring.chat.persistence.entity.Chat;
import fi.valnotia.ai.vaadin.cs.view.LlmMonitorView;
import fi.valnotia.basics.spring.log.entity.MessageLogLite;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * W18: a chat's model request is listed in the LLM monitor under its chat id, with its prompt,
 * response and raw JSON.
 */
@WithStubUser(admin = true)
class LlmMonitorViewTest extends ViewTestBase {

	@Autowired
	AppClient app;


	@Test
	@SuppressWarnings("unchecked")
	void showsTheLoggedRequestOfAChat() {
		String question = "Which lighthouse is the tallest? " + UUID.randomUUID();
		Chat chat = app.chatTurn("LlmMonitorViewTest", question);

		navigate("llm-monitor", LlmMonitorView.class);
		Select<MessageLogLite> requests = $(Select.class).withCaption("Request").single();
		List<MessageLogLite> ofChat = test(requests).getSuggestionItems().stream()
				.filter(m -> chat.getChatId().equals(m.getMetadata().get("ChatId"))).toList();
		assertThat(ofChat).hasSize(1);
		requests.setValue(ofChat.getFirst());

		assertThat(area("Request").getValue()).contains(question);
		assertThat(area("Response").getValue()).contains("Which lighthouse");
		assertThat(area("Request JSON").getValue()).contains("\"messages\"", "gpt-4o");
		// A streamed answer is shown as its raw stream.
		assertThat($(TextArea.class).all().getLast().getValue()).contains("\"choices\"");
	}

	private TextArea area(String label) {
		return $(TextArea.class).withCaption(label).single();
	}
}
