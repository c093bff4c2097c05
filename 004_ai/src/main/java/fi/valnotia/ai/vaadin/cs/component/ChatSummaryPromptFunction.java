/*
 * Builds a chat prompt from a model, a system prompt and content; it has a single method, so a
 * lambda can supply it.
 */
package fi.valnotia.ai.vaadin.cs.component;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.model.Model;

@FunctionalInterface
public interface ChatSummaryPromptFunction {

	public ChatPrompt apply(final Model<ChatApi> model, String systemPrompt, String content);
	
}
