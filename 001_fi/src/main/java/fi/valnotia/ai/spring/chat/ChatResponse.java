package fi.valnotia.ai.spring.chat;

import fi.valnotia.ai.spring.ContentSubscriber;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.log.entity.Direction;
import fi.valnotia.ai.spring.log.entity.TokenLogRequest;
import fi.valnotia.ai.spring.util.RateLimitHeaders;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Base for provider responses. It keeps the prompt that produced it.
 */
public abstract class ChatResponse {
	private final ChatPrompt prompt;

	protected ChatResponse(ChatPrompt prompt) {
		this.prompt = prompt;
	}

	public ChatPrompt getPrompt() {
		return prompt;
	}

	public abstract void addSubscriber(ContentSubscriber subscriber);

	public abstract Optional<String> getTextContent();

	public abstract Message getResponseMessage();

	/**
	 * Get the first function invocation request returned by the model (or empty if not in use).
	 *
	 * @return Optional function call instance if available
	 * @deprecated Use {@link #getFunctionCalls()}, which returns all function calls of the response.
	 */
	@Deprecated
	public Optional<? extends FunctionCall> getFunctionCall() {
		return getFunctionCalls().stream().findFirst();
	}

	/**
	 * Get the list of all function calls requested by the model (or empty if not in use).
	 *
	 * @return Function call instances if available
	 */
	public List<? extends FunctionCall> getFunctionCalls() {
		// Defaults to no calls. getFunctionCall returns the first element of this list.
		return List.of();
	}

	public abstract String getResultState();

	public abstract boolean isSuccess();

	/**
	 * Defaults to empty headers for providers that report none.
	 */
	public RateLimitHeaders getRateLimitHeaders() {
		return RateLimitHeaders.EMPTY;
	}

	/**
	 * Get the full message sequence for this response: the prompt messages followed by the response message.
	 *
	 * @return Full message list (including new Assistant message) of the conversation
	 */
	public List<Message> getConversationMessages() {
		// Capacity is the prompt messages plus one. Three prompt messages give a list of four with
		// the response last. The prompt's own list is not changed.
		final List<Message> results = new ArrayList<>(getPrompt().messages().size() + 1);
		results.addAll(getPrompt().messages());
		results.add(getResponseMessage());
		return results;
	}

	/** @deprecated Response token count derived directly from {@link #getTokenLogRequest()}. */
	@Deprecated
	public int getResponseTokens() {
		// Returns 0 when there is no token log request.
		return Optional.ofNullable(getTokenLogRequest()).map(tl -> tl.getTotal(null, Direction.RESPONSE, null)).orElse(0);
	}

	/** @deprecated Prompt token count derived directly from {@link #getPrompt()} by invoking {@link ChatPrompt#tokenCount()}. */
	@Deprecated
	public int getPromptTokens() {
		return getPrompt().tokenCount();
	}

	public abstract TokenLogRequest getTokenLogRequest();

	/**
	 * Parts go in the order reasoning, text, tool calls, up to three. Empty inputs add nothing, so
	 * the message may have no contents.
	 */
	protected static Message createMessage(Optional<String> textContent, List<? extends FunctionCall> functionCalls, Optional<String> reasoningContent) {
		final List<MessageContent> contents = new ArrayList<>(3);
		reasoningContent.map(MessageContent::reasoning).ifPresent(contents::add);
		textContent.map(MessageContent::text).ifPresent(contents::add);
		if (!functionCalls.isEmpty()) {
			contents.add(MessageContent.toolCalls(functionCalls));
		}
		return Message.assistant(contents);
	}

	protected static Message createMessage(Optional<String> textContent, List<? extends FunctionCall> functionCalls) {
		return createMessage(textContent, functionCalls, Optional.empty());
	}

}
