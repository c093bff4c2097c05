/*
 * Collects a chat completion stream chunk by chunk and exposes it as a ChatResponse whose getters
 * block until the part they need has arrived. The stream thread calls addResult for each chunk and
 * then handleStreamEnd or handleError. Those methods, addSubscriber and addRateLimitHeaders are
 * synchronized on this object and share the results deque and the subscriber list. Three latches
 * gate the readers. The function-call latch opens at the first named tool call. The completion
 * latch opens once the message, content and function calls are built or an error is stored. The
 * rate-limit latch opens when headers arrive or the stream stops.
 */
package fi.valnotia.ai.spring.provider.openai;

import fi.valnotia.ai.spring.ApiResponseException;
import fi.valnotia.ai.spring.ContentSubscriber;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.FunctionCall;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.log.entity.TokenLogRequest;
import fi.valnotia.ai.spring.provider.openai.response.ORateLimitHeaders;
import fi.valnotia.ai.spring.provider.openai.response.chat.OChatResult;
import fi.valnotia.ai.spring.provider.openai.response.chat.OChoice;
import fi.valnotia.ai.spring.provider.openai.response.chat.ODelta;
import fi.valnotia.ai.spring.provider.openai.response.chat.OFunctionCall;
import fi.valnotia.ai.spring.provider.openai.response.chat.OToolCall;
import fi.valnotia.ai.spring.util.SseJsonConsumer;
import fi.valnotia.utils.collection.CollectionUtils;
import fi.valnotia.utils.string.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenAiStreamingChatResponse extends ChatResponse implements SseJsonConsumer<OChatResult> {
	
	private static final Logger LOG = LoggerFactory.getLogger(OpenAiStreamingChatResponse.class);
	/**
	 * Every received chunk in arrival order, including chunks without choices. The end-of-stream
	 * joins, the usage lookup and the finish-reason lookup all rescan it, and the last two read it
	 * from the newest end.
	 */
	private final Deque<OChatResult> results;
	private List<ContentSubscriber> subscribers;
	/**
	 * Opened by handleStreamEnd after the message fields are written, or by handleError. Readers
	 * rely on the latch's happens-before edge to see those plain fields without taking the lock.
	 */
	private final CountDownLatch responseCompleteLatch;
	/**
	 * Opened early by addResult at the first named tool call, so getFunctionCall can return the
	 * name and id while the arguments are still streaming.
	 */
	private final CountDownLatch functionCallLatch;
	private final CountDownLatch rateLimitHeadersLatch;
	
	private Optional<String> content;
	/**
	 * Only the first named tool call seen; every call, this one included, is rebuilt into
	 * functionCalls at stream end.
	 */
	private Optional<OpenAiStreamingFunctionCall> functionCall;
	private List<OpenAiFunctionCall> functionCalls;
	private Message responseMessage;
	private ORateLimitHeaders rateLimitHeaders;
	
	/**
	 * Once set, every blocking getter except getTokenLogRequest and getRateLimitHeaders rethrows
	 * it wrapped in ApiResponseException.
	 */
	private volatile Throwable responseException;
	private volatile Optional<TokenLogRequest> tokenLog;

	public OpenAiStreamingChatResponse(ChatPrompt prompt) {
		super(prompt);
		
		results = new ConcurrentLinkedDeque<>();
		subscribers = new ArrayList<>();
		responseCompleteLatch = new CountDownLatch(1);
		functionCallLatch = new CountDownLatch(1);
		rateLimitHeadersLatch = new CountDownLatch(1);
		content = Optional.empty();
		functionCall = Optional.empty();
	}

	@Override
	public Class<OChatResult> getEventClass() {
		return OChatResult.class;
	}
	
	@Override
	public synchronized void addResult(OChatResult result) {
		results.add(result);
		// A chunk with no choices, such as a usage-only chunk, is kept for readUsage but publishes
		// nothing.
		if (result.choices().isEmpty()) {
			return;
		}
		
		// Only the first chunk carrying a tool call with a function name publishes it. Later
		// fragments carry arguments without a name and are joined in handleStreamEnd.
		if (functionCall.isEmpty()) {
			var toolCall = getFunctionCall(result);
			var name = toolCall.map(OToolCall::functionCall).filter(Objects::nonNull).map(OFunctionCall::name);
			if (toolCall.isPresent() && name.isPresent()) {
				this.functionCall = toolCall.map(OpenAiStreamingFunctionCall::new);
				this.functionCallLatch.countDown();
			}
		}
		var contentUpdate = getContent(result);
		// Each subscriber gets only this chunk's text, because earlier text was replayed to it
		// when it subscribed.
		for (ContentSubscriber subscriber : subscribers) {
			try {
				contentUpdate.ifPresent(subscriber::onContent);
			} catch (RuntimeException e) {
				//catch exception here so bugs in 3rd party code won't ruin our show
				LOG.error("Subscriber failed handling content update", e);
			}
		}
	}
	
	@Override
	public synchronized void handleError(Throwable throwable) {
		// The exception is stored before the latches open, so woken readers see it and throw
		// instead of returning unset fields.
		this.responseException = throwable;
		this.tokenLog = readUsage();
		responseCompleteLatch.countDown();
		functionCallLatch.countDown();
		rateLimitHeadersLatch.countDown();
		
		for (ContentSubscriber subscriber : subscribers) {
			//catch exception here so bugs in 3rd party code won't ruin our show
			try {
				subscriber.onError(throwable);
			} catch (RuntimeException e) {
				LOG.error("Subscriber failed handling stream error ({})", throwable.toString(), e);
			}
		}
	}
	
	@Override
	public synchronized void handleStreamEnd() {
		// A stream that ends with no chunk naming a finish reason is turned into an error, and the
		// rest is skipped.
		var finishReason = getFinishReason().orElse(null);
		if (finishReason == null) {
			handleError(new IllegalStateException("Stream ended without finish reason"));
			return;
		}

		this.tokenLog = readUsage();
		// After handleError the completion latch is already open, so the message is not built,
		// although tokenLog is refreshed from the chunks.
		if (responseCompleteLatch.getCount() == 0) {
			//Response was already completed, no further handling required
			return;
		}
		
		// Argument fragments of the tool calls at the published call's index are joined in
		// arrival order.
		functionCall.ifPresent(fc -> {
			fc.setArgumentData(results.stream()
					.flatMap(r -> r.choices().stream())
					.map(OChoice::delta)
					.filter(Objects::nonNull)
					.map(ODelta::toolCalls)
					.filter(Objects::nonNull)
					.flatMap(Collection::stream)
					.filter(t -> t.functionCall() != null && Objects.equals(t.index(), fc.index))
					.map(OToolCall::functionCall)
					.map(OFunctionCall::arguments)
					.filter(Objects::nonNull)
					.collect(Collectors.joining()));
		});
		// The text of all chunks is concatenated, and a blank result becomes empty, so a reply
		// that only calls tools reports no text.
		content = Optional.of(results.stream()
				.map(OpenAiStreamingChatResponse::getContent)
				.filter(Optional::isPresent)
				.map(Optional::get)
				.collect(Collectors.joining()))
				.filter(StringUtils::hasText);
		
		this.functionCalls = createFunctionCalls();
		this.responseMessage = createMessage(content, functionCalls);

		// Argument data and the message are written before the latches open. getArgumentData and
		// getResponseMessage wait only on the completion latch and would otherwise see nulls.
		functionCallLatch.countDown();
		responseCompleteLatch.countDown();
		
		//headers may not have been set during the stream
		if (rateLimitHeadersLatch.getCount() > 0) {
			rateLimitHeadersLatch.countDown();
			LOG.error("Rate limit headers not set by the end of the stream");
		}

		for (ContentSubscriber subscriber : subscribers) {
			//catch exception here so bugs in 3rd party code won't ruin our show
			try {
				subscriber.onComplete(finishReason);
			} catch (RuntimeException e) {
				LOG.error("Subscriber failed handling stream completion", e);
			}
		}
	}

	/**
	 * Within one chunk, picks the first tool call across all choices whose function part is
	 * present. It may still lack a name, which addResult checks.
	 */
	private static Optional<OToolCall> getFunctionCall(OChatResult result) {
		return result.choices().stream()
				.map(OChoice::delta)
				.filter(Objects::nonNull)
				.map(ODelta::toolCalls)
				.filter(Objects::nonNull)
				.flatMap(Collection::stream)
				.filter(f -> f.functionCall() != null)
				.findFirst();
	}
	
	@SuppressWarnings("OptionalUsedAsFieldOrParameterType")
	private static Optional<String> getContent(OChatResult result) {
		return Optional.of(result.choices().stream()
				.map(OChoice::delta)
				.filter(Objects::nonNull)
				.map(ODelta::content)
				.filter(Objects::nonNull)
				.collect(Collectors.joining()))
				.filter(s -> !s.isEmpty());
	}
	
	/**
	 * Rebuilds all tool calls from the first choice of each chunk, grouped by tool-call index. A
	 * fragment with a name creates or replaces the call at its index, and every argument fragment
	 * is appended to that index's buffer. The TreeMap returns the calls in ascending index order.
	 * Example: the chunks (index 0, name "a", args "{"), (index 0, args "}") and (index 1, name
	 * "b") give a with "{}" and b with "", because an index with no arguments gets the empty
	 * builder.
	 */
	private List<OpenAiFunctionCall> createFunctionCalls() {
		Map<Integer, OpenAiStreamingFunctionCall> functionCallByIndex = new TreeMap<>();
		Map<Integer, StringBuilder> argumentsByIndex = new HashMap<>();
		
		for (var result : results) {
			for (var toolCall : CollectionUtils.first(result.choices()).map(OChoice::delta).map(ODelta::toolCalls).orElseGet(List::of)) {
				var update = toolCall.functionCall();
				if (update == null) {
					continue;
				}
				if (update.name() != null) {
					functionCallByIndex.put(toolCall.index(), new OpenAiStreamingFunctionCall(toolCall));
				}
				if (update.arguments() != null) {
					argumentsByIndex
							.computeIfAbsent(toolCall.index(), k -> new StringBuilder())
							.append(update.arguments());
				}
			}
		}
		
		var emptyBuilder = new StringBuilder();
		functionCallByIndex.forEach((i, f) -> f.setArgumentData(argumentsByIndex.getOrDefault(i, emptyBuilder).toString()));
		return new ArrayList<>(functionCallByIndex.values());
	}
	
	/**
	 * <p>Adds a subscriber to the live stream.</p>
	 * <p>All messages received before this point will be delivered to the subscriber as well.</p>
	 * 
	 * @param subscriber subscriber
	 */
	@Override
	public synchronized void addSubscriber(ContentSubscriber subscriber) {
		subscribers.add(subscriber);
		
		// Replay and registration run under the same lock as addResult, so no chunk is delivered
		// twice or missed.
		for (OChatResult result : results) {
			getContent(result).ifPresent(subscriber::onContent);
		}
		// A stream that has already stopped is reported at once: with the stored error if there is
		// one, otherwise with the finish reason, which exists only once a chunk carried one.
		if (this.responseException != null) {
			subscriber.onError(this.responseException);
		} else {
			getFinishReason().ifPresent(subscriber::onComplete);
		}
	}

	/**
	 * Opens the rate-limit latch. If an error or the stream end opened it first, the headers are
	 * still stored, but getRateLimitHeaders may already have returned null.
	 */
	public synchronized void addRateLimitHeaders(ORateLimitHeaders rateLimitHeaders) {
		this.rateLimitHeaders = rateLimitHeaders;
		this.rateLimitHeadersLatch.countDown();
	}
	
	@Override 
	public String getResultState() {
		// Reading the message and arguments blocks until the stream ends and throws if it failed,
		// which maps to "error". A missing finish reason also maps to "error".
		try {
			getResponseMessage();
			getFunctionCall().ifPresent(FunctionCall::getArgumentData);
		}
		catch (RuntimeException e) {
			return "error";
		}
		return getFinishReason().orElse("error");
	}
	
	@Override 
	public boolean isSuccess() {
		// Success means the state is one of the finish reasons in OpenAiService.FINISH_REASONS_OK.
		return OpenAiService.FINISH_REASONS_OK.contains(getResultState());
	}

	/**
	 * Scans from the newest chunk backwards and builds the log with the prompt's model.
	 */
	private Optional<TokenLogRequest> readUsage() {
		var iter = results.descendingIterator();
		while (iter.hasNext()) {
			var result = iter.next();
			if (result.usage() != null) {	//The latest result carrying usage is used.
				return Optional.of(new TokenLogRequest(getPrompt().model(), result.usage().createTokenUsageLog()));
			}
		}
		return Optional.empty();
	}
	
	/**
	 * Scans newest chunk first, so the last finish reason sent wins. The result is empty until
	 * some chunk carries one.
	 */
	private Optional<String> getFinishReason() {
		var iter = results.descendingIterator();
		while (iter.hasNext()) {
			var result = iter.next();
			var finishReason = getFinishReason(result);
			if (finishReason.isPresent()) {
				return finishReason;
			}
		}
		return Optional.empty();
	}

	private static Optional<String> getFinishReason(OChatResult result) {
		return result.choices().stream()
				.map(OChoice::finishReason)
				.filter(Objects::nonNull)
				.findFirst();
	}

	@Override 
	public Message getResponseMessage() {
		try {
			// Waits without a timeout until the stream ends or fails.
			responseCompleteLatch.await();
			if (responseException != null) {
				throw new ApiResponseException(responseException, "Reading message failed unexpectedly");
			}
			return responseMessage;
		} catch (InterruptedException e) {
			throw new ApiResponseException(e, "Interrupted while waiting for response");
		}
	}
	
	@Override
	public Optional<String> getTextContent() {
		// Called only to wait and to rethrow a stored failure, because the content field is
		// written before the latch opens.
		getResponseMessage();
		return content;
	}

	@Override 
	public Optional<OpenAiFunctionCall> getFunctionCall() {
		try {
			// May return before the stream ends. The returned call's name and id are final, and
			// only its argument data waits for completion.
			functionCallLatch.await();
			if (responseException != null) {
				throw new ApiResponseException(responseException, "Reading message failed unexpectedly");
			}
			// Empty if the stream finished or failed without a named tool call.
			return functionCall.map(OpenAiFunctionCall.class::cast);
		} catch (InterruptedException e) {
			throw new ApiResponseException(e, "Interrupted while waiting for response");
		}
	}

	@Override
	public List<OpenAiFunctionCall> getFunctionCalls() {
		getResponseMessage();
		return functionCalls;
	}
	
	@Override 
	public ORateLimitHeaders getRateLimitHeaders() {
		try {
			// Does not throw on a stored stream error, and returns null if the latch was opened
			// without headers.
			rateLimitHeadersLatch.await();
		} catch (InterruptedException e) {
			throw new ApiResponseException(e, "Interrupted while waiting for rate limit headers");
		}
		return rateLimitHeaders;
	}

	@Override
	public TokenLogRequest getTokenLogRequest() {
		try {
			// Unlike the other getters, a failed stream still yields its usage, or an empty log
			// for the prompt's model when no chunk carried usage.
			responseCompleteLatch.await();
			return tokenLog.orElseGet(() -> TokenLogRequest.createEmpty(getPrompt().model()));
		} catch (InterruptedException e) {
			throw new ApiResponseException(e, "Interrupted while waiting for response");
		}
	}
	
	/**
	 * A tool call whose name, id and index are fixed at creation, while its arguments are filled
	 * in once at stream end.
	 */
	private class OpenAiStreamingFunctionCall implements OpenAiFunctionCall {
		private final String functionName;
		private final String toolCallId;
		private final Integer index;
		private volatile String argumentData;
		
		public OpenAiStreamingFunctionCall(OToolCall toolCall) {
			this.functionName = toolCall.functionCall().name();
			this.toolCallId = toolCall.id();
			this.index = toolCall.index();
		}

		@Override
		public String getFunctionName() {
			return functionName;
		}
		
		private void setArgumentData(String argumentData) {
			// Argument data may be set only once; a second call throws IllegalStateException.
			if (this.argumentData != null) {
				throw new IllegalStateException("Do not set argument data twice!");
			}
			this.argumentData = argumentData;
		}
		
		@Override
		public String getArgumentData() {
			try {
				responseCompleteLatch.await();
				if (responseException != null) {
					throw new ApiResponseException(responseException, "Function call failed unexpectedly");
				}
				return argumentData;
			} catch (InterruptedException e) {
				throw new ApiResponseException(e, "Interrupted while waiting for response");
			}
		}

		@Override
		public String getToolCallId() {
			return toolCallId;
		}
	}

}
