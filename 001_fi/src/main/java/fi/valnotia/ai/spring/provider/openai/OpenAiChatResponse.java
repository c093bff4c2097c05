/*
 * Wraps a non-streaming chat completions result as a ChatResponse, computing everything once in
 * the constructor from the first choice only. It keeps the finish reason, defaulting to "error",
 * the function tool calls, the response message and a token log built from usage. addSubscriber
 * simply replays the first text content and then the finish reason, so a subscriber added at any
 * time gets the full result.
 */
package fi.valnotia.ai.spring.provider.openai;

import static fi.valnotia.utils.NullSafetyUtils.denull;

import fi.valnotia.ai.spring.ContentSubscriber;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.chat.prompt.content.TextContent;
import fi.valnotia.ai.spring.log.entity.TokenLogRequest;
import fi.valnotia.ai.spring.provider.openai.response.ORateLimitHeaders;
import fi.valnotia.ai.spring.provider.openai.response.OUsage;
import fi.valnotia.ai.spring.provider.openai.response.chat.OChatResult;
import fi.valnotia.ai.spring.provider.openai.response.chat.OChoice;
import fi.valnotia.ai.spring.provider.openai.response.chat.OMessage;
import fi.valnotia.ai.spring.provider.openai.response.chat.OToolCall;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

public class OpenAiChatResponse extends ChatResponse {

	private final String finishReason;
	private final Message message;
	private final List<OpenAiSimpleFunctionCall> functionCalls;
	private final TokenLogRequest tokenLog;
	private final ORateLimitHeaders rateLimitHeaders;
	
	public OpenAiChatResponse(ChatPrompt prompt, OChatResult result, ORateLimitHeaders rateLimitHeaders) {
		super(prompt);
		
		// Only the first choice is used; an empty choices list throws here.
		OChoice choice = result.choices().get(0);
		this.finishReason = denull(choice.finishReason(), "error");
		
		// A null tool call list gives an empty list, and tool calls without a function part are
		// dropped.
		this.functionCalls = Stream.of(choice)
				.map(OChoice::message)
				.map(OMessage::toolCalls)
				.filter(Objects::nonNull)
				.flatMap(Collection::stream)
				.filter(call -> call.functionCall() != null)
				.map(toolCall -> new OpenAiSimpleFunctionCall(toolCall))
				.toList();
		
		this.message = createMessage(Optional.ofNullable(choice.message().content()), functionCalls);
		// When usage is missing, the token log is created with an empty usage list.
		this.tokenLog = new TokenLogRequest(prompt.model(), Optional.ofNullable(result.usage())
				.map(OUsage::createTokenUsageLog)
				.orElseGet(List::of));
		this.rateLimitHeaders = rateLimitHeaders;
	}
	
	@Override
	public synchronized void addSubscriber(ContentSubscriber subscriber) {
		// The subscriber receives at most one content callback, then always onComplete with the
		// finish reason.
		getTextContent().ifPresent(c -> subscriber.onContent(c));
		subscriber.onComplete(getResultState());
	}

	@Override
	public String getResultState() {
		return finishReason;
	}
	
	@Override
	public boolean isSuccess() {
		return OpenAiService.FINISH_REASONS_OK.contains(getResultState());
	}
	
	@Override
	public Optional<String> getTextContent() {
		// Only the first TextContent of the message is returned; other content types are ignored.
		return message.getContents()
				.stream()
				.filter(c -> c instanceof TextContent)
				.map(MessageContent::asText)
				.findFirst();
	}
	
	@Override
	public Message getResponseMessage() {
		return message;
	}
	
	@Override
	public List<OpenAiFunctionCall> getFunctionCalls() {
		// The list is exposed as an unmodifiable view typed to the OpenAiFunctionCall supertype.
		return Collections.<OpenAiFunctionCall>unmodifiableList(functionCalls);
	}
	
	@Override
	public Optional<OpenAiFunctionCall> getFunctionCall() {
		return functionCalls.stream()
				.findFirst()
				.map(OpenAiFunctionCall.class::cast);
	}
	
	@Override
	public TokenLogRequest getTokenLogRequest() {
		return tokenLog;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ORateLimitHeaders getRateLimitHeaders() {
		return rateLimitHeaders;
	}
	
	/**
	 * Adapts a tool call to OpenAiFunctionCall. The name and arguments are copied when it is
	 * built, while the id is read from the tool call on each request.
	 */
	private class OpenAiSimpleFunctionCall implements OpenAiFunctionCall {

		private final OToolCall toolCall;
		private final String name;
		private final String argumentData;
		
		public OpenAiSimpleFunctionCall(OToolCall toolCall) {
			this.toolCall = toolCall;
			this.name = toolCall.functionCall().name();
			this.argumentData = toolCall.functionCall().arguments();
		}
		
		@Override
		public String getFunctionName() {
			return name;
		}
		
		@Override
		public String getArgumentData() {
			return argumentData;
		}
		
		@Override
		public String getToolCallId() {
			return toolCall.id();
		}
	}
}
