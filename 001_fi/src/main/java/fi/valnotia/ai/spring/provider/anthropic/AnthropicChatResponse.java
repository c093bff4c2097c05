/*
 * Wraps a fully received message reply as a chat response. The constructor does all the work once:
 * it turns tool-use blocks into function calls, joins text blocks and thinking blocks into one
 * message, and builds the token log from usage. Getters return these stored values, and the result
 * state is the reply's stop reason. addSubscriber replays everything at once, because nothing
 * arrives later.
 */
package fi.valnotia.ai.spring.provider.anthropic;

import fi.valnotia.ai.spring.ContentSubscriber;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.FunctionCall;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.chat.prompt.content.ReasoningContent;
import fi.valnotia.ai.spring.chat.prompt.content.TextContent;
import fi.valnotia.ai.spring.log.entity.TokenLogRequest;
import fi.valnotia.ai.spring.provider.anthropic.response.AContent;
import fi.valnotia.ai.spring.provider.anthropic.response.AMessage;
import fi.valnotia.ai.spring.provider.anthropic.response.ARateLimitHeaders;
import fi.valnotia.ai.spring.provider.anthropic.response.AUsage;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class AnthropicChatResponse extends ChatResponse {

	private final AMessage response;
	private final Message message;
	private final List<AnthropicFunctionCall> functionCalls;
	private final TokenLogRequest tokenLog;
	private ARateLimitHeaders rateLimitHeaders;
	
	
	
	protected AnthropicChatResponse(ChatPrompt prompt, AMessage response, ARateLimitHeaders rateLimitHeaders) {
		super(prompt);
		this.response = response;
		// Must be built before createMessage, which takes the function calls as input.
		this.functionCalls = response.content().stream()
			.filter(AContent.AToolUse.class::isInstance)
			.map(AContent.AToolUse.class::cast)
			.map(e -> new AnthropicFunctionCall(e))
			.toList();
		this.message = createMessage(getTextContent(response), this.functionCalls, getReasoningContent(response));
		this.rateLimitHeaders = rateLimitHeaders;
		
		// A missing usage block logs zero input and zero output tokens.
		Optional<AUsage> usage = Optional.ofNullable(response.usage());
		this.tokenLog = new TokenLogRequest(
			prompt.model(), 
			usage.map(AUsage::inputTokens).orElse(0),
			usage.map(AUsage::outputTokens).orElse(0)
		);
		
	}
	
	private static Optional<String> getReasoningContent(AMessage message) {
		// Thinking blocks are joined with blank lines; if there are none, the empty string becomes
		// an empty Optional, so no reasoning part is added.
		return Optional.of(message.content().stream()
			.filter(AContent.AThinkingContent.class::isInstance)
			.map(AContent.AThinkingContent.class::cast)
			.map(AContent.AThinkingContent::thinking)
			.collect(Collectors.joining("\n\n"))
		)
			.filter(s -> !s.isEmpty())
			.map(Object::toString);
	}
	
	private static Optional<String> getTextContent(AMessage message) {
		// Same joining as for reasoning, but over the text blocks: two blocks "A" and "B" give
		// "A\n\nB".
		return Optional.of(message.content().stream()
			.filter(AContent.ATextContent.class::isInstance)
			.map(AContent.ATextContent.class::cast)
			.map(AContent.ATextContent::text)
			.collect(Collectors.joining("\n\n"))
		)
			.filter(s -> !s.isEmpty())
			.map(Object::toString);

	}

    @Override
    public void addSubscriber(ContentSubscriber subscriber) {
        // Replays reasoning, then text, then completion with the stop reason, all at once on the
        // calling thread.
        getReasoningContent().ifPresent(subscriber::onReasoning);
        getTextContent().ifPresent(subscriber::onContent);
        subscriber.onComplete(this.getResultState());
    }
    
    private Optional<String> getReasoningContent() {
        // Reads back the reasoning part stored in the built message, taking the first one if there
        // are several.
        return this.message.getContents(ReasoningContent.class).stream()
                .map(MessageContent::asText)
                .findFirst();
    }

	@Override
	public Message getResponseMessage() {
		return message;
	}
	
	@Override
	public Optional<String> getTextContent() {
		return message.getContents(TextContent.class).stream()
			.map(MessageContent::asText)
			.findFirst();
	}

	@Override
	public List<AnthropicFunctionCall> getFunctionCalls() {
		return functionCalls;
	}
	
	@Override
	public String getResultState() {
		return response.stopReason();
	}
	
	@Override
	public boolean isSuccess() {
		// Success means the stop reason is a member of the service's set of accepted reasons.
		return AnthropicService.FINISH_REASONS_OK.contains(this.getResultState());
	}
	
	@Override
	public TokenLogRequest getTokenLogRequest() {
		return tokenLog;
	}

	@Override
	public ARateLimitHeaders getRateLimitHeaders() {
		return rateLimitHeaders;
	}
	
	/**
	 * Inner class with a private constructor, so only the enclosing response creates instances,
	 * one for each tool-use block.
	 */
	public class AnthropicFunctionCall implements FunctionCall {
		
		private final AContent.AToolUse toolUse;
		private AnthropicFunctionCall(AContent.AToolUse toolUse) {
			this.toolUse = toolUse;
		}
		
		@Override
		public String getFunctionName() {
			return toolUse.name();
		}
		
		@Override
		public String getArgumentData() {
			// The tool arguments are returned as indented JSON text.
			return toolUse.input().toPrettyString();
		}
		
		@Override
		public String getToolCallId() {
			return toolUse.id();
		}
		
		
	}


}
