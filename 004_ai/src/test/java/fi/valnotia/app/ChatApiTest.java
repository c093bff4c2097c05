/*
 * Drives the chat API through AppClient, which sends each request through the security filter
 * chain on a thread of its own, signed in as the user or the admin. The test creates a chat and
 * finds it in the list. It opens the event stream before posting a message, then polls both the
 * streamed body and the stored events until the answer shows. It ends by checking that the admin
 * is refused the user's chat. Both helpers rethrow checked exceptions as IllegalStateException so
 * the lambdas given to await can call them.
 */
package fi.valnotia.app;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MvcResult;

/**
 * The chat API at /api/chat, signed in through OAuth2: chats are created and listed, a message
 * is answered by the app's chat model, and the chat's events come both on request and over SSE.
 */
class ChatApiTest extends ViewTestBase {

	@Autowired
	AppClient app;


	@Test
	void aPostedMessageIsAnsweredAndItsEventsStreamed() throws Exception {
		// The POST's body is the new chat's id as plain text, which is put as it is into the JSON
		// path filter and the URLs below.
		String chatId = app.http(post("/api/chat").with(AppClient.user())).andExpect(status().isOk())
				.andReturn().getResponse().getContentAsString();
		// The filter selects only entries whose chatId equals this chat's, so other chats of the
		// same user don't affect the check.
		app.http(get("/api/chat").with(AppClient.user())).andExpect(status().isOk())
				.andExpect(jsonPath("$[?(@.chatId == '%s')]".formatted(chatId)).exists());

		// The events request starts asynchronously; the MvcResult keeps a response whose content
		// grows as events are written, so sse() can read it again on each poll.
		MvcResult events = app.http(get("/api/chat/{id}/events", chatId).with(AppClient.user()))
				.andExpect(request().asyncStarted()).andReturn();
		// Waiting for the connect event means the stream is listening before the message is
		// posted.
		await(() -> sse(events).contains("\"connect\""));

		app.http(post("/api/chat/{id}", chatId).with(AppClient.user()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"type\":\"user\",\"message\":\"Name three lighthouses\"}"))
				.andExpect(status().isOk()).andExpect(jsonPath("$.turnId").isNotEmpty());

		// event:complete is the SSE event-name line; the user's text and an assistant event are
		// checked only once it has arrived.
		await(() -> sse(events).contains("event:complete"));
		assertThat(sse(events)).contains("Name three lighthouses", "\"assistant\"");
		// The stream completing is not taken as proof that the events are stored, so the stored
		// chat is polled until it holds an assistant event.
		await(() -> answered(chatId));
		// The first stored event must be the user's message; the assistant's answer is found by
		// type rather than by position.
		app.http(get("/api/chat/{id}", chatId).with(AppClient.user())).andExpect(status().isOk())
				.andExpect(jsonPath("$[0].event.type").value("user"))
				.andExpect(jsonPath("$[?(@.event.type == 'assistant')].event.message").isNotEmpty());

		// Another user's chat is out of reach.
		app.http(get("/api/chat/{id}", chatId).with(AppClient.admin())).andExpect(status().isForbidden());
	}

	private boolean answered(String chatId) {
		try {
			return app.http(get("/api/chat/{id}", chatId).with(AppClient.user())).andReturn().getResponse()
					.getContentAsString().contains("\"assistant\"");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * UTF-8 is given explicitly because reading the content without a charset uses the response's
	 * own encoding.
	 */
	private static String sse(MvcResult result) {
		try {
			return result.getResponse().getContentAsString(StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
