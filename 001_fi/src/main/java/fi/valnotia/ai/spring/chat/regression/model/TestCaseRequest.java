package fi.valnotia.ai.spring.chat.regression.model;

import fi.valnotia.ai.spring.chat.prompt.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Request to create or update a test case. Messages have the form the test case endpoints return:
 * a role code ("user", "assistant", "system") and the text.
 *
 * @param messages the conversation, in order
 */
public record TestCaseRequest(String tag, String title, String category, List<TestCaseRequestMessage> messages) {

	public List<Message> toMessages() {
		List<Message> results = new ArrayList<>();
		if (messages != null) {
			for (TestCaseRequestMessage message : messages) {
				results.add(new Message(Message.Role.of(message.role()), message.content()));
			}
		}
		return results;
	}

	public record TestCaseRequestMessage(String role, String content) {
	}
}
