/*
 * Builds the request body for a Titan text model, which takes one prompt string instead of a list
 * of messages. The chat history is flattened as follows: all system messages are joined at the
 * top, and each text part of the other messages follows with a speaker label. The string ends with
 * a "Bot:" cue. Generation settings come from prompt properties, and unset ones are left out of
 * the JSON. Example: system "Be brief" and user "Hi" give "Be brief\n\nUser: Hi\n\nBot:".
 */
package fi.valnotia.ai.spring.provider.amazon.request;

import com.fasterxml.jackson.annotation.JsonInclude;

import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.chat.prompt.content.TextContent;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public record ATitanChatRequest (
	String inputText,
	ATitanChatRequest.TextGenerationConfig textGenerationConfig
) {

	public static ATitanChatRequest of(ChatPrompt prompt) {
		return new ATitanChatRequest(
			buildInputText(prompt.messages()), 
			TextGenerationConfig.of(prompt)
		);
	}
	
	private static String buildInputText(List<Message> messages) {
		
		StringBuilder sb = new StringBuilder();
		
		// All system messages are merged into one preamble, separated by blank lines, whatever
		// their position in the history.
		String system = messages.stream()
			.filter(Message::isSystem)
			.map(Message::getContent)
			.collect(Collectors.joining("\n\n"))
		;
		if (!system.isEmpty()) {
			sb.append(system).append("\n\n");
		}
		
		for (Message message: messages) {
			if (message.isSystem()) {
				continue;
			}
			for (MessageContent content: message.getContents()) {
				// Non-text parts are dropped, since the request holds only text.
				if (!(content instanceof TextContent tx)) {
					continue;
				}
				// A message that is neither user nor assistant keeps its text but gets no label.
				if (message.isUser()) {
					sb.append("User: ");
				} else if (message.isAssistant()) {
					sb.append("Bot: ");
				}
				sb.append(tx.getText()).append("\n\n");			
			}
		}
		
		// The trailing label asks the model to continue as the bot.
		sb.append("Bot:");
			
		return sb.toString();
		
	}
	
	/**
	 * Null settings are omitted from the JSON, so properties that are not set are not sent.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static record TextGenerationConfig(
		Double temperature,
		Double topP,
		Integer maxTokenCount,
		List<String> stopSequences
	) {
		
		public static TextGenerationConfig of(ChatPrompt prompt) {
			// Reads the prompt properties temperature, top_p, max_tokens and stopSequences; each
			// absent one becomes null.
			return new TextGenerationConfig(
				prompt.getDoubleProperty("temperature").orElse(null),
				prompt.getDoubleProperty("top_p").orElse(null),
				prompt.getIntProperty("max_tokens").orElse(null),
				parseStopSequences(prompt.getStringProperty("stopSequences").orElse(null))
			);
		}
		
		
		private static List<String> parseStopSequences(String value) {
			// Null or blank gives null, so the field is omitted; "a, ,b " gives ["a", "b"].
			if (value == null || value.isBlank()) {
				return null;
			}
			return Arrays.stream(value.split(","))
					.map(String::trim)
					.filter(str -> !str.isEmpty())
					.toList()
					;
		}
		
	}
}
