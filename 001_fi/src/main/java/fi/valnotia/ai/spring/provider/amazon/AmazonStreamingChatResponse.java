/*
 * Collects a streamed text completion, delivered as JSON chunks from a server-sent event stream,
 * into one chat response. The stream reader feeds chunks through addResult and then calls
 * handleStreamEnd or handleError. The stream reader either ends the stream or fails it, and each
 * of those paths releases readyLatch, so the blocking getters getResponseMessage, getTextContent
 * and getTokenLogRequest can return. Subscribers get each text fragment as it arrives, and a
 * subscriber added late first gets the buffered text and any final state replayed. The methods
 * that change state are synchronized on the instance, while token counts, finish reason and error
 * are volatile so that unsynchronized readers see the latest values.
 */
package fi.valnotia.ai.spring.provider.amazon;

import fi.valnotia.ai.spring.ApiResponseException;
import fi.valnotia.ai.spring.ContentSubscriber;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.log.entity.Direction;
import fi.valnotia.ai.spring.log.entity.Modality;
import fi.valnotia.ai.spring.log.entity.TokenLog;
import fi.valnotia.ai.spring.log.entity.TokenLogRequest;
import fi.valnotia.ai.spring.log.entity.TokenType;
import fi.valnotia.ai.spring.provider.amazon.response.AChunk;
import fi.valnotia.ai.spring.util.SseJsonConsumer;
import fi.valnotia.utils.string.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmazonStreamingChatResponse extends ChatResponse implements SseJsonConsumer<AChunk> {

	private static final Logger LOG = LoggerFactory.getLogger(AmazonStreamingChatResponse.class);

	/**
	 * Holds all text received so far, in arrival order; late subscribers and handleStreamEnd read
	 * it as one snapshot.
	 */
	private StringBuilder contents = new StringBuilder();
	private List<ContentSubscriber> subscribers = new ArrayList<>();
    /**
     * Opened once, on a clean end or an error; calling countDown again when it is already at zero
     * has no effect.
     */
    private final CountDownLatch readyLatch = new CountDownLatch(1);
	
    private Message resultMessage;
    private Optional<String> content = Optional.<String>empty();
	private volatile int inputTokens;
	private volatile int outputTokens;
	private TokenLogRequest tokenLog;
	private volatile String finnishReason = null;
	
	/**
	 * Once set, getResponseMessage throws and getResultState reports "error".
	 */
	private volatile Throwable responseException;
	
	public AmazonStreamingChatResponse(ChatPrompt prompt) {
		super(prompt);
	}
	
	@Override
	public TokenLogRequest getTokenLogRequest() {
		try {
			// Blocks until the stream ends; if the stream failed first, this returns null because
			// tokenLog is only built in handleStreamEnd.
			readyLatch.await();
			return tokenLog;
		} catch (InterruptedException e) {
			throw new ApiResponseException(e, "Interrupted while waiting for response");
		}
	}
	
	@Override
	public Class<AChunk> getEventClass() {
		return AChunk.class;
	}
	
	@Override
	public synchronized void addResult(AChunk chunk) {
		if (chunk == null) {
			return;
		}
		// Counts replace, not add: chunks reporting 10 and then 25 output tokens leave
		// outputTokens at 25.
		if (chunk.inputTextTokenCount() != null) {
			this.inputTokens = chunk.inputTextTokenCount();
		}
		if (chunk.totalOutputTextTokenCount() != null) {
			this.outputTokens = chunk.totalOutputTextTokenCount();
		}
		// Blank reasons are skipped, so a later chunk with an empty field cannot clear a reason
		// already received.
		if (StringUtils.hasText(chunk.completionReason())) {
			this.finnishReason = chunk.completionReason();
		}
		if (chunk.outputText() != null) {
			this.contents.append(chunk.outputText());
			// A failing subscriber is logged and skipped, so the others still get the fragment and
			// the stream keeps going.
			for (ContentSubscriber subscriber: this.subscribers) {
				try {
					subscriber.onContent(chunk.outputText());
				} catch (RuntimeException e) {
					LOG.error("Subscriber failed handling content update", e);
				}
			}
		
		}
	}
	
	@Override
	public synchronized void handleError(Throwable throwable) {
		this.responseException = throwable;
		// The latch opens before subscribers are notified, so waiting readers wake up and find the
		// exception.
		readyLatch.countDown();
		for (ContentSubscriber subscriber: this.subscribers) {
			try {
				subscriber.onError(throwable);
			} catch (RuntimeException e) {
				LOG.error("Subscriber failed handling stream error ({})", throwable.toString(), e);
			}
		}
	}
	
	
	
	@Override
	public synchronized void handleStreamEnd() {
		
		String finishReason = getFinishReason().orElse(null);
		// An end with no finish reason is turned into an error, which opens the latch with an
		// exception and no message.
		if (finishReason == null) {
			this.handleError(new IllegalStateException("Stream ended without finish reason"));
			return;
		}
		// The latch is already open, meaning an error came first, so no message is built and
		// onComplete is not sent.
		if (readyLatch.getCount() == 0) {
			return;
		}
		
		
		// Content, message and token log must all be set before the latch opens; otherwise waiting
		// readers could see nulls.
		this.content = Optional.of(getCurrentContent());
		this.resultMessage = createMessage(this.content, List.of());
		
		this.tokenLog =  new TokenLogRequest(getPrompt().model(), createTokenLogs(inputTokens, outputTokens));
		
		readyLatch.countDown();
		
		for (ContentSubscriber subscriber: this.subscribers) {
			try {
				subscriber.onComplete(finishReason);
			} catch (RuntimeException e) {
				LOG.error("Subscriber failed handling stream completion", e);
			}
		}
	
	}
	
	private String getCurrentContent() {
		return contents.toString();
	}
	
	@Override
	public synchronized void addSubscriber(ContentSubscriber subscriber) {
		this.subscribers.add(subscriber);
		// Because this method and addResult share the lock, the replayed snapshot and later
		// fragments neither overlap nor leave gaps. Exceptions thrown by the subscriber during the
		// replay reach the caller.
		String value = this.getCurrentContent();
		if (!value.isEmpty()) {
			subscriber.onContent(value);
		}
		
		// An error takes precedence; completion is replayed only if a finish reason has been
		// received.
		if (responseException != null) {
			subscriber.onError(responseException);
		} else {
			getFinishReason().ifPresent(subscriber::onComplete);
		}
	}
	
	
	@Override
	public String getResultState() {
		// Trigger exception if in error state
		try {
			// Blocks until the stream ends and throws if it failed, so this method also waits.
			getResponseMessage();
		} catch (RuntimeException e) {
			return "error";
		}
		// A clean end always has a finish reason, so "error" here covers the case with no reason.
		return getFinishReason().orElse("error");
	}
	
	@Override
	public boolean isSuccess() {
		// Success means the result state is a member of the service's set of accepted finish
		// reasons.
		return AmazonService.FINISH_REASONS_OK.contains(getResultState());
	}
	
	private Optional<String> getFinishReason() {
		return Optional.ofNullable(finnishReason);
	}
	
	@Override
	public Message getResponseMessage() {
		try {
			this.readyLatch.await();
			if (this.responseException != null) {
				throw new ApiResponseException(this.responseException, "Reading message failed unexpectedly");
			}
			return resultMessage;
		} catch (InterruptedException e) {
			throw new ApiResponseException(e, "Interrupted while waiting for response");
		}
	}

	@Override
	public Optional<String> getTextContent() {
		// Called for its blocking and for throwing on error; content is only assigned in
		// handleStreamEnd.
		this.getResponseMessage();		
		return this.content;
	}

	/**
	 * Builds two basic text entries, one for prompt tokens and one for response tokens.
	 */
	private static List<TokenLog> createTokenLogs(int inputTokens, int outputTokens) {
		List<TokenLog> logs = new ArrayList<>(2);
		logs.add(new TokenLog(Modality.TEXT, Direction.PROMPT, TokenType.BASIC, inputTokens));
		logs.add(new TokenLog(Modality.TEXT, Direction.RESPONSE, TokenType.BASIC, outputTokens));		
		return logs;
	}

}
