package fi.valnotia.ai.vaadin.util;

import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;

import fi.valnotia.ai.spring.Model;
import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.vaadin.entity.Chat;
import fi.valnotia.ai.vaadin.entity.ChatMessage;
import fi.valnotia.utils.DateUtils;
import fi.valnotia.utils.NullSafetyUtils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class ChatUtils {

	private static final Parser PARSER = Parser.builder().build();
	/**
	 * Raw HTML in the markdown is escaped, not rendered.
	 */
	private static final HtmlRenderer RENDERER = HtmlRenderer.builder().escapeHtml(true).build();

	public static enum CommandType {
		DEBUG, DEBUG_FULL, LOAD, EDIT_PROMPT, CONFIGURE
	}

	private ChatUtils() {
		// Preventing instantiation
	}

	public static Instant convertToInstantFi(final LocalDateTime ldt) {
		// The time is treated as Helsinki wall time. For example, 12:00 in June becomes 09:00Z.
		return ldt.atZone(DateUtils.ZONE_HELSINKI).toInstant();
	}

	public static Instant currentTimeHelsinki() {
		// Returns the current instant, which is the same in every zone, including Helsinki.
		return Instant.now();
	}

	public static String convertToHtml(final String original) {
		// Every href in the output gets router-ignore, so rendered links bypass the Vaadin router.
		return ("<div>" + RENDERER.render(PARSER.parse(original)) + "</div>")
			.replaceAll("href=", "router-ignore=\"true\" href=") // Makes the router ignore links
			.replaceAll("<p>", "<p style=\"white-space: pre-wrap;\">"); // Preserves line breaks
	}

	public static String inferUsername(final Chat chat, final ChatMessage message) {
		String username = switch (message.getRole()) {
			case ASSISTANT -> "AI";
			case USER -> NullSafetyUtils.denull(chat.getDisplayName(), "User");
			// Any role other than ASSISTANT or USER gets "Unknown".
			default -> "Unknown";
		};

		return username;
	}

	/**
	 * Extracts a command which should be in the format "/command"
	 */
	public static Optional<CommandType> parseCommand(final String text) {
		// The whole text after the slash must equal a command name, ignoring case. "/debug_full"
		// matches, but "/load x" does not.
		return text.startsWith("/")
				? Arrays.asList(CommandType.values()).stream().filter(c -> c.name().equalsIgnoreCase(text.substring(1))).findFirst()
				: Optional.empty();
	}

	/**
	 * Creates a chat prompt that wraps a chat as a text to be summarized
	 */
	public static ChatPrompt createSummaryPrompt(final Model<ChatApi> model, final Optional<String> provider, final String userMessage, final String assistantMessage) {
		// The user message appears twice, once inside the system instruction and once as a user
		// message, followed by the assistant's reply.
		final ChatPrompt.Builder builder = ChatPrompt.builder(model)
			.add(Message.system("You are a summarization assistant that creates titles for chats. Your task is to summarize the following text in exactly 15 words. Make sure the summary is in the same language as the input text. \n Text: %s \n Summary:".formatted(userMessage)))
			.add(Message.user(userMessage))
			.add(Message.assistant(assistantMessage));

		provider.ifPresent(p -> builder.setParameter("provider", p));

		return builder.build();
	}

	/**
	 * Adds the most recent n messages from the chat to the prompt, where n is defined by the prompt's
	 * "history_count" property (3 by default)
	 */
	public static ChatPrompt addHistoryToPrompt(final ChatPrompt basePrompt, final List<Message> chatMessages) {
		return addHistoryToPrompt(basePrompt, chatMessages, basePrompt.getIntProperty("history_count").orElse(3));
	}

	/**
	 * Adds a specified amount of the most recent messages from the chat to the prompt
	 */
	public static ChatPrompt addHistoryToPrompt(final ChatPrompt basePrompt, final List<Message> chatMessages, final int count) {
		final ChatPrompt.Builder result = basePrompt.builder();
		// For example, with 5 messages and a count of 3, subList(2, 5) keeps the last three. A
		// count larger than the list keeps all of them.
		result.addAll(chatMessages.subList(Math.max(chatMessages.size() - count, 0), chatMessages.size()));
		return result.build();
	}
}
