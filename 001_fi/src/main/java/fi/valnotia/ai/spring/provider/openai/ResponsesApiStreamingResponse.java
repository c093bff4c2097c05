/*
 * Collects a streamed Responses API reply as server-sent JSON events arrive. It builds text and
 * reasoning summaries per output index and passes each delta to the registered ContentSubscriber
 * instances. addResult stores each event and, on a completed or failed event, keeps the final
 * ResponsesApiResponse. handleStreamEnd or handleError then releases responseCompleteLatch, and
 * getResponseMessage, getResultState, getFunctionCalls and getTokenLogRequest block on that latch
 * until the stream has ended or failed. Mutating methods are synchronized, and subscribers added
 * late get the accumulated text replayed.
 */
package fi.valnotia.ai.spring.provider.openai;

import fi.valnotia.ai.spring.ApiResponseException;
import fi.valnotia.ai.spring.ContentSubscriber;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.FunctionCall;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.chat.prompt.content.TextContent;
import fi.valnotia.ai.spring.log.entity.TokenLogRequest;
import fi.valnotia.ai.spring.provider.openai.response.responses.ROutputItem;
import fi.valnotia.ai.spring.provider.openai.response.responses.stream.RCompleted;
import fi.valnotia.ai.spring.provider.openai.response.responses.stream.REvent;
import fi.valnotia.ai.spring.provider.openai.response.responses.stream.RFailed;
import fi.valnotia.ai.spring.provider.openai.response.responses.stream.ROutputItemAdded;
import fi.valnotia.ai.spring.provider.openai.response.responses.stream.ROutputTextDelta;
import fi.valnotia.ai.spring.provider.openai.response.responses.stream.RReasoningSummaryTextDelta;
import fi.valnotia.ai.spring.util.SseJsonConsumer;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ResponsesApiStreamingResponse extends ChatResponse implements SseJsonConsumer<REvent> {

	private static final Logger LOG = LoggerFactory.getLogger(ResponsesApiStreamingResponse.class);

	/**
	 * Every non-null event passed to addResult is appended here in arrival order.
	 */
	private final Deque<REvent> events = new ConcurrentLinkedDeque<>();
	private List<ContentSubscriber> subscribers = new ArrayList<>();

	/**
	 * Released by handleError or by a successful handleStreamEnd; each blocking reader waits on
	 * it, so a stream that never ends keeps readers waiting.
	 */
	private final CountDownLatch responseCompleteLatch = new CountDownLatch(1);
	/**
	 * Released only by handleError.
	 */
	private final CountDownLatch rateLimitHeadersLatch = new CountDownLatch(1);

	// Content text per output index
	private Map<Integer, StringBuilder> contentsByIndex = new LinkedHashMap<>();

	// Reasoning summary text per output index
	private Map<Integer, StringBuilder> reasoningByIndex = new LinkedHashMap<>();
	/**
	 * Stays empty until a completed or failed event arrives; handleStreamEnd treats empty as an
	 * error.
	 */
	private Optional<ResponsesApiResponse> response = Optional.empty();
	/**
	 * Set by a failed event or by handleError; volatile because getResponseMessage reads it
	 * without the instance lock.
	 */
	private volatile Throwable responseException;
	
	public ResponsesApiStreamingResponse(ChatPrompt prompt) {
		super(prompt);
	}
	
	@Override
	public Class<REvent> getEventClass() {
		return REvent.class;
	}
	
	@Override
	public synchronized void addResult(REvent event) {

		if (event == null) {
			return;
		}

		events.add(event);
		// An added output item opens an empty builder at its output index. Only content and
		// reasoning items get one, so deltas for any other index are logged and dropped.
		if (event instanceof ROutputItemAdded outputItemAdded) {
			if (outputItemAdded.item() instanceof ROutputItem.OContentOutputItem) {
				contentsByIndex.put(outputItemAdded.outputIndex(), new StringBuilder());
			} else if (outputItemAdded.item() instanceof ROutputItem.OReasoningOutputItem) {
				reasoningByIndex.put(outputItemAdded.outputIndex(), new StringBuilder());
			}
		} else if (event instanceof ROutputTextDelta textDelta) {
			StringBuilder contentBuilder = contentsByIndex.get(textDelta.outputIndex());
			if (contentBuilder != null) {
				contentBuilder.append(textDelta.delta());
				notifySubscribers(textDelta.delta());
			} else {
				LOG.warn("Received text delta for unknown function call at index {}", textDelta.outputIndex());
			}
		} else if (event instanceof RReasoningSummaryTextDelta reasoningDelta) {
			StringBuilder contentBuilder = reasoningByIndex.get(reasoningDelta.outputIndex());
			if (contentBuilder != null) {
				contentBuilder.append(reasoningDelta.delta());
				notifyReasoningSubscribers(reasoningDelta.delta());
			} else {
				LOG.warn("Received text delta for unknown reasoning summary at index {}", reasoningDelta.outputIndex());
			}
		} else if (event instanceof RCompleted responseCompleted) {
			// Completion only stores the final response; the latch is released later, when
			// handleStreamEnd confirms that the response succeeded.
			this.response = Optional.of(new ResponsesApiResponse(getPrompt(), responseCompleted.response()));
		} else if (event instanceof RFailed failed) {
			LOG.warn("Received failed response event: {}", failed.response().error());
			// A failed event keeps both the error and the failed response. handleStreamEnd then
			// sees an unsuccessful response and passes this exception to handleError.
			this.responseException = new ApiResponseException("Response failed with error: " + failed.response().error());
			this.response = Optional.of(new ResponsesApiResponse(getPrompt(), failed.response()));
		}
	}

	/**
	 * Subscriber exceptions are logged and swallowed, so one failing subscriber neither stops the
	 * others nor aborts event processing.
	 */
	private void notifySubscribers(String contentUpdate) {
		for (ContentSubscriber subscriber : subscribers) {
			try {
				subscriber.onContent(contentUpdate);
			} catch (RuntimeException e) {
				LOG.error("Subscriber failed handling content update", e);
			}
		}
	}

	private void notifyReasoningSubscribers(String contentUpdate) {
		for (ContentSubscriber subscriber : subscribers) {
			try {
				subscriber.onReasoning(contentUpdate);
			} catch (RuntimeException e) {
				LOG.error("Subscriber failed handling reasoning update", e);
			}
		}
	}
	
	/**
	 * Releases both latches so that blocked readers wake and find responseException. If the latch
	 * is already at zero, countDown does nothing and only the stored exception is replaced.
	 */
	@Override
	public synchronized void handleError(Throwable throwable) {

		this.responseException = throwable;
		responseCompleteLatch.countDown();
		rateLimitHeadersLatch.countDown();
		
		for (ContentSubscriber subscriber : subscribers) {
			try {
				subscriber.onError(throwable);
			} catch (RuntimeException e) {
				LOG.error("Subscriber failed handling stream error ({})", throwable.toString(), e);
			}
		}	
	}
	
	@Override
	public synchronized void handleStreamEnd() {

		// Three outcomes: no completed or failed event gives an error, an unsuccessful response
		// gives its stored error, and only a successful response releases the latch and sends
		// onComplete.
		if (response.isEmpty()) {
			handleError(new IllegalStateException("Stream ended without response"));
			return;
		}
		if (response.map(ResponsesApiResponse::isSuccess).orElse(false) == false) {
			handleError(responseException != null ? responseException : new IllegalStateException("Stream ended without finish reason"));
			return;
		}
		if (this.responseCompleteLatch.getCount() == 0) {
			return; // Already completed via handleError
		}

		responseCompleteLatch.countDown();
		
		// Notify subscribers about the completion

		for (ContentSubscriber subscriber : subscribers) {
			try {
				subscriber.onComplete(response.map(ResponsesApiResponse::getResultState).orElse("error"));
			} catch (RuntimeException e) {
				LOG.error("Subscriber failed handling stream completion", e);
			}
		}
	}

	@Override
	public synchronized void addSubscriber(ContentSubscriber subscriber) {
		// Replays reasoning before content, one call per non-empty output index in the order the
		// items were added. For example, deltas "Hel" and "lo" at index 0 reach a late subscriber
		// as a single onContent("Hello"). Unlike the notify helpers, exceptions here reach the
		// caller.
		this.subscribers.add(subscriber);
		
		// Notify about all the content received so far, the subscriber might have been added after some contents 
		
		for (StringBuilder content : reasoningByIndex.values()) {
			if (!content.isEmpty()) {
				subscriber.onReasoning(content.toString());
			}
		}
		for (StringBuilder content : contentsByIndex.values()) {
			if (!content.isEmpty()) {
				subscriber.onContent(content.toString());
			}
		}
		
		// If the response is already completed, notify the subscriber about the result state
		
		if (responseCompleteLatch.getCount() != 0) {
			return;
		}
		if (responseException != null) {
			subscriber.onError(responseException);
		} else {
			// onComplete is sent only once the stream end has been handled.
			response.map(ResponsesApiResponse::getResultState).ifPresent(subscriber::onComplete);
		}
	}

	@Override
	public String getResultState() {
		// Waiting through getResponseMessage turns any failure or interrupt into the "error" state
		// instead of an exception.
		try {
			getResponseMessage();
		} catch (RuntimeException e) {
			return "error";
		}
		return response.map(ResponsesApiResponse::getResultState).orElse("error");
	}

	/**
	 * Success means the final state is one of the service's accepted finish reasons; a failed
	 * stream reports "error", which is not among them unless that set contains it.
	 */
	@Override
	public boolean isSuccess() {
		return ResponsesApiService.FINISH_REASONS_OK.contains(getResultState());
	}
	
	@Override
	public Optional<String> getTextContent() {
		return getResponseMessage().getContents().stream().filter(TextContent.class::isInstance).map(MessageContent::asText).findFirst();
	}
	
	@Override
	public Message getResponseMessage() {
		try {
			// Blocks until handleError or a successful handleStreamEnd. After a successful end the
			// response is present, so get() finds a value.
			responseCompleteLatch.await();

			if (responseException != null) {
				throw new ApiResponseException(responseException, "Reading message failed unexpectedly");
			}
			
			return response.get().getResponseMessage();
		} catch (InterruptedException e) {
			throw new ApiResponseException(e, "Interrupted while waiting for response");
		}
	}

	@Override
	public List<? extends FunctionCall> getFunctionCalls() {
		getResponseMessage(); // Waits until finished
		// After a successful wait the response exists, so the empty list is only a fallback.
		return response.map(ResponsesApiResponse::getFunctionCalls).orElseGet(List::of);
	}

	@Override
	public TokenLogRequest getTokenLogRequest() {
		try {
			// Unlike getResponseMessage, this does not throw on a stream error; without a final
			// response it returns an empty log entry for the prompt's model.
			responseCompleteLatch.await();
			return response.map(ResponsesApiResponse::getTokenLogRequest)
					.orElseGet(() -> TokenLogRequest.createEmpty(getPrompt().model()));
		} catch (InterruptedException e) {
			throw new ApiResponseException(e, "Interrupted while waiting for response");
		}
	}
}
