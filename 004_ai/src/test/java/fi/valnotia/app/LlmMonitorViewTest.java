package fi.valnotia.app;

import static org.assertj.core.api.Assertions.assertThat;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;

import fi.valnotia.ai.spring.chat.persistence.entity.Chat;
import fi.valnotia.ai.vaadin.cs.view.LlmMonitorView;
import fi.valnotia.basics.spring.log.entity.MessageLogLite;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * A chat's model request is listed in the LLM monitor under its chat id, with its prompt,
 * response and raw JSON; "Send again" re-sends it, and the re-sent request is logged and listed too.
 */
@WithStubUser(admin = true)
class LlmMonitorViewTest extends ViewTestBase {

	@Autowired
	AppClient app;

	@Autowired
	@Qualifier("vaadinIgnoreFilter")
	FilterRegistrationBean<?> vaadinFilter;

	@Test
	@SuppressWarnings("unchecked")
	void showsTheLoggedRequestOfAChat() throws Exception {
		String question = "Which lighthouse is the tallest? " + UUID.randomUUID();
		Chat chat = app.chatTurn("LlmMonitorViewTest", question);

		List<MessageLogLite> ofChat = requestsOf(chat);
		assertThat(ofChat).hasSize(1);
		$(Select.class).withCaption("Request").single().setValue(ofChat.getFirst());

		assertThat(area("Request").getValue()).contains(question);
		assertThat(area("Response").getValue()).contains("Which lighthouse");
		assertThat(area("Request JSON").getValue()).contains("\"messages\"", "gpt-4o");
		// A streamed answer is shown as its raw stream.
		assertThat($(TextArea.class).all().getLast().getValue()).contains("\"choices\"");

		// "Send again" as the browser sends it: a Vaadin request, through the app's logging filter.
		MockHttpServletRequest click = new MockHttpServletRequest("POST", "/");
		click.addHeader("referer", "http://localhost:8080/llm-monitor");
		vaadinFilter.getFilter().doFilter(click, new MockHttpServletResponse(),
				(_, _) -> test($(Button.class).withText("Send again").single()).click());
		navigate("", ChatView.class);
		assertThat(requestsOf(chat)).extracting(m -> m.getMetadata().get("Tool")).containsExactly("LlmMonitorView", "LlmMonitorViewTest");
	}

	@SuppressWarnings("unchecked")
	private List<MessageLogLite> requestsOf(Chat chat) {
		navigate("llm-monitor", LlmMonitorView.class);
		Select<MessageLogLite> requests = $(Select.class).withCaption("Request").single();
		return test(requests).getSuggestionItems().stream()
				.filter(m -> chat.getChatId().equals(m.getMetadata().get("ChatId"))).toList();
	}

	private TextArea area(String label) {
		return $(TextArea.class).withCaption(label).single();
	}
}
