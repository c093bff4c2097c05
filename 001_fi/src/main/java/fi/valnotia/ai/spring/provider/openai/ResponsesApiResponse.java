/*
 * Wraps a finished, non-streamed Responses API reply as a ChatResponse, building everything in the
 * constructor so that no getter blocks. Function-call output items become SimpleFunctionCall
 * views. Text and refusal parts are joined into the message content, and reasoning summaries into
 * its reasoning. Usage becomes a token log.
 */
package fi.valnotia.ai.spring.provider.openai;

import fi.valnotia.ai.spring.ContentSubscriber;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.FunctionCall;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.chat.prompt.content.TextContent;
import fi.valnotia.ai.spring.log.entity.TokenLogRequest;
import fi.valnotia.ai.spring.provider.openai.response.responses.ROutputItem.OContentOutputItem;
import fi.valnotia.ai.spring.provider.openai.response.responses.ROutputItem.OFunctionCallOutputItem;
import fi.valnotia.ai.spring.provider.openai.response.responses.ROutputItem.OReasoningOutputItem;
import fi.valnotia.ai.spring.provider.openai.response.responses.RResponse;
import fi.valnotia.ai.spring.provider.openai.response.responses.RUsageDetails;
import fi.valnotia.utils.NullSafetyUtils;
import fi.valnotia.utils.string.StringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

class ResponsesApiResponse extends ChatResponse {
	
	private final String status;
	private final Message message;
	private final List<SimpleFunctionCall> functionCalls;
	private final TokenLogRequest tokenLog;

	public ResponsesApiResponse(ChatPrompt prompt, RResponse response) {
		super(prompt);
		
		// A missing status is replaced by "success", which is not in
		// ResponsesApiService.FINISH_REASONS_OK, so isSuccess returns false for it.
		status = NullSafetyUtils.denull(response.status(), "success");
		functionCalls = parseFunctionCalls(response);
		message = createMessage(response, functionCalls);
		// Without usage, the log carries an empty usage list for the prompt's model.
		tokenLog = new TokenLogRequest(prompt.model(), Optional.ofNullable(response.usage())
				.map(RUsageDetails::createTokenUsageLog)
				.orElseGet(List::of));
	}

	/**
	 * The response is already complete, so a new subscriber gets the text and then the completion
	 * with the status at once, and there is no error path.
	 */
	@Override
	public synchronized void addSubscriber(ContentSubscriber subscriber) {
		getTextContent().ifPresent(subscriber::onContent);
		subscriber.onComplete(getResultState());
	}

	@Override
	public String getResultState() {
		return status;
	}

	@Override
	public boolean isSuccess() {
		return ResponsesApiService.FINISH_REASONS_OK.contains(getResultState());
	}

	/**
	 * Only the first text item of the message is returned.
	 */
	@Override
	public Optional<String> getTextContent() {
		return message.getContents().stream()
				.filter(TextContent.class::isInstance)
				.map(MessageContent::asText)
				.findFirst();
	}

	@Override
	public Message getResponseMessage() {
		return message;
	}

	@Override
	public List<FunctionCall> getFunctionCalls() {
		// A read-only view over the list parsed in the constructor.
		return Collections.unmodifiableList(functionCalls);
	}

	@Override
	public TokenLogRequest getTokenLogRequest() {
		return tokenLog;
	}
	
	/**
	 * Keeps the function-call output items in output order and drops every other item type.
	 */
	static List<SimpleFunctionCall> parseFunctionCalls(RResponse response) {
		return response.output().stream()
				.filter(OFunctionCallOutputItem.class::isInstance)
				.map(OFunctionCallOutputItem.class::cast)
				.map(SimpleFunctionCall::new)
				.toList();
	}

	/**
	 * For each content part, takes the text when the part type is "output_text" and the refusal
	 * otherwise. Blank pieces are dropped and the rest are joined without separators, so an
	 * all-blank reply gives empty content. Reasoning summary texts are joined the same way.
	 */
	static Message createMessage(RResponse response, List<? extends FunctionCall> functionCalls) {
		var content = Optional.ofNullable(response.output().stream()
				.filter(OContentOutputItem.class::isInstance)
				.map(OContentOutputItem.class::cast)
				.map(OContentOutputItem::content)
				.flatMap(Collection::stream)
				.map(o -> "output_text".equals(o.type()) ? o.text() : o.refusal())
				.filter(StringUtils::hasText)
				.collect(Collectors.joining()))
				.filter(StringUtils::hasText);
		var reasoning = Optional.ofNullable(response.output().stream()
				.filter(OReasoningOutputItem.class::isInstance)
				.map(OReasoningOutputItem.class::cast)
				.map(OReasoningOutputItem::summary)
				.flatMap(Collection::stream)
				.map(OReasoningOutputItem.OReasoningSummary::text)
				.filter(StringUtils::hasText)
				.collect(Collectors.joining()))
				.filter(StringUtils::hasText);
		
		return createMessage(content, functionCalls, reasoning);
	}
	

	/**
	 * Reads the name, arguments and call id straight from the output item on each call.
	 */
	private static class SimpleFunctionCall implements FunctionCall {
		private final OFunctionCallOutputItem toolCall;
		
		public SimpleFunctionCall(OFunctionCallOutputItem toolCall) {
			this.toolCall = toolCall;
		}
		
		@Override
		public String getFunctionName() {
			return toolCall.name();
		}

		@Override
		public String getArgumentData() {
			return toolCall.arguments();
		}

		@Override
		public String getToolCallId() {
			return toolCall.callId();
		}
	}
}
