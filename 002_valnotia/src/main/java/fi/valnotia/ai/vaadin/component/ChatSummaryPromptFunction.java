/*
 * Builds a ChatPrompt from a chat model, an optional previous summary, the new messages as one
 * string and a language.
 */
package fi.valnotia.ai.vaadin.component;

import fi.valnotia.ai.spring.Model;
import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;

import java.util.Optional;

@FunctionalInterface
public interface ChatSummaryPromptFunction {
	ChatPrompt apply(Model<ChatApi> model, Optional<String> oldSummary, String newMessages, String language);

}
