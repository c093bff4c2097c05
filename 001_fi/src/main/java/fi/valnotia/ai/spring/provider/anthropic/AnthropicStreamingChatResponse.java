/*
 * Collects a streamed Anthropic chat reply into one chat response that other threads can block on.
 * Each parsed event goes through addResult. Message start and delta events are merged into a
 * single AMessage, which holds the stop reason and the summed usage. Content block events are
 * appended, per block index, to text, thinking or tool-call buffers and are also passed live to
 * subscribers. handleStreamEnd or handleError releases readyLatch, and after that the getters
 * return the joined content, the function calls and the token log. Rate limit headers have their
 * own latch, and every method that changes state is synchronized.
 */
package fi.valnotia.ai.spring.provider.anthropic;

import fi.valnotia.ai.spring.ApiResponseException;
import fi.valnotia.ai.spring.ContentSubscriber;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.FunctionCall;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.log.entity.TokenLogRequest;
import fi.valnotia.ai.spring.provider.anthropic.response.AChatStreamingResponse;
import fi.valnotia.ai.spring.provider.anthropic.response.AContent;
import fi.valnotia.ai.spring.provider.anthropic.response.AMessage;
import fi.valnotia.ai.spring.provider.anthropic.response.ARateLimitHeaders;
import fi.valnotia.ai.spring.provider.anthropic.response.AUsage;
import fi.valnotia.ai.spring.util.SseJsonConsumer;
import fi.valnotia.utils.NullSafetyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnthropicStreamingChatResponse extends ChatResponse implements SseJsonConsumer<AChatStreamingResponse> {

    private static final Logger LOG = LoggerFactory.getLogger(AnthropicStreamingChatResponse.class);

    /**
     * Merged message metadata. It stays empty until a message start or delta arrives, and its stop
     * reason is what marks the stream as finished.
     */
    private Optional<AMessage> message = Optional.empty();
    private Optional<TokenLogRequest> tokenLog = Optional.empty();

    /**
     * TreeMap keyed by content block index, so joining the values follows block order; text and
     * thinking are kept in separate maps.
     */
    private Map<Integer, StringBuilder> contents = new TreeMap<>();
    private Map<Integer, StringBuilder> reasoningContents = new TreeMap<>();
    private List<ContentSubscriber> subscribers = new ArrayList<>();

    /**
     * Counted down by a completed stream or by an error, and each blocking getter waits on it.
     */
    private final CountDownLatch readyLatch = new CountDownLatch(1);
    /**
     * Also released by handleError, so getRateLimitHeaders returns after a failure even if no
     * headers were ever set.
     */
    private final CountDownLatch rateLimitHeadersLatch = new CountDownLatch(1);

    /**
     * Set only in handleStreamEnd before readyLatch is released; after an error it stays null.
     */
    private Message resultMessage;
    private Optional<String> content = Optional.empty();
    private Optional<String> reasoningContent = Optional.empty();
    private Map<Integer, AnthropicStreamingFunctionCall> functionCallByIndex = new TreeMap<>();

    private ARateLimitHeaders rateLimitHeaders;

    /**
     * Volatile because readers check it after the latch opens without taking the object lock.
     */
    private volatile Throwable responseException;

    public AnthropicStreamingChatResponse(ChatPrompt prompt) {
        super(prompt);
    }

    @Override
    public Class<AChatStreamingResponse> getEventClass() {
        return AChatStreamingResponse.class;
    }

    @Override
    public TokenLogRequest getTokenLogRequest() {
        try {
            // After an error tokenLog is still empty, so an empty log for the prompt's model is
            // returned instead of throwing.
            readyLatch.await();
            return tokenLog.orElseGet(() -> TokenLogRequest.createEmpty(getPrompt().model()));
        } catch (InterruptedException e) {
            throw new ApiResponseException(e, "Interrupted while waiting for response");
        }
    }

    @Override
    public synchronized void addResult(AChatStreamingResponse response) {
        getMessageDelta(response)
                .ifPresent(this::updateMessage);

        getContentUpdate(response)
                .ifPresent(this::contentUpdate);
    }

    private static Optional<AMessage> getMessageDelta(AChatStreamingResponse response) {
        if (response instanceof AChatStreamingResponse.AMessageStart messageStart) {
            return Optional.of(messageStart.message());
        } else if (response instanceof AChatStreamingResponse.AMessageDelta messageDelta) {
            // The delta event carries usage next to the delta, so the usage is folded into the
            // message before merging.
            return Optional.of(messageDelta.delta().withUsage(messageDelta.usage()));
        }
        return Optional.empty();
    }

    private void updateMessage(AMessage delta) {
        message = merge(message.orElse(null), delta);
    }

    private static Optional<AMessage> merge(AMessage original, AMessage delta) {
        if (original == null) {
            return Optional.ofNullable(delta);
        }
        // Non-null delta fields replace earlier values, so a delta's stop reason fills in the null
        // from message start, while fields the delta leaves null keep their start values.
        return Optional.of(new AMessage(
                NullSafetyUtils.denull(delta.id(), original.id()),
                NullSafetyUtils.denull(delta.type(), original.type()),
                NullSafetyUtils.denull(delta.role(), original.role()),
                NullSafetyUtils.denull(delta.content(), original.content()),
                NullSafetyUtils.denull(delta.model(), original.model()),
                NullSafetyUtils.denull(delta.stopReason(), original.stopReason()),
                NullSafetyUtils.denull(delta.stopSequence(), original.stopSequence()),
                merge(delta.usage(), original.usage())
        ));
    }

    /**
     * Sums the two usages, treating a missing count as 0; a null side returns the other unchanged.
     * Example: input 12 and output 1, plus input null and output 40, give input 12 and output 41.
     */
    private static AUsage merge(AUsage original, AUsage delta) {
        if (original == null) {
            return delta;
        } else if (delta == null) {
            return original;
        }
        int totalInput = (int) NullSafetyUtils.denull(delta.inputTokens(), 0)
                + (int) NullSafetyUtils.denull(original.inputTokens(), 0);
        int totalOutput = (int) NullSafetyUtils.denull(delta.outputTokens(), 0)
                + (int) NullSafetyUtils.denull(original.outputTokens(), 0);
        return new AUsage(
                totalInput,
                totalOutput
        );
    }

    private static Optional<ContentUpdate> getContentUpdate(AChatStreamingResponse response) {
        if (response instanceof AChatStreamingResponse.AContentBlockStart blockStart) {
            // Only a block start after the first block is a boundary. Text subscribers see a blank
            // line at a boundary only after earlier text, and none before the first text.
            return Optional.of(new ContentUpdate(
                    blockStart.index(),
                    blockStart.contentBlock(),
                    blockStart.index() > 0
            ));
        } else if (response instanceof AChatStreamingResponse.AContentBlockDelta blockDelta) {
            return Optional.of(new ContentUpdate(
                    blockDelta.index(),
                    blockDelta.delta(),
                    false
            ));
        }
        return Optional.empty();
    }

    private void contentUpdate(ContentUpdate delta) {
        if (delta.content() instanceof AContent.ATextContent textContent) {
            // Matches getCurrentContent: a separator only follows text that was already collected.
            boolean separate = delta.boundary && contents.values().stream().anyMatch(b -> !b.isEmpty());
            // A delta for an index with no prior block start still gets its own buffer here.
            var builder = contents.computeIfAbsent(delta.index(), index -> new StringBuilder());
            builder.append(textContent.text());

            // Each subscriber is isolated: an exception is logged and the remaining subscribers
            // still receive the chunk.
            for (ContentSubscriber subscriber : subscribers) {
                try {
                    if (separate) {
                        subscriber.onContent("\n\n");
                    }
                    subscriber.onContent(textContent.text());
                }
                catch (RuntimeException e) {
                    LOG.error("Subscriber failed handling content update", e);
                }
            }
        }
        else if (delta.content() instanceof AContent.AThinkingContent thinkingContent) {
            // Unlike text, a thinking boundary sends the separator whenever the index is above
            // zero, even if no thinking was collected earlier.
            var builder = reasoningContents.computeIfAbsent(delta.index(), index -> new StringBuilder());
            builder.append(thinkingContent.thinking());

            for (ContentSubscriber subscriber : subscribers) {
                try {
                    if (delta.boundary) {
                        subscriber.onReasoning("\n\n");
                    }
                    subscriber.onReasoning(thinkingContent.thinking());
                }
                catch (RuntimeException e) {
                    LOG.error("Subscriber failed handling reasoning content update", e);
                }
            }
        }
        else if (delta.content() instanceof AContent.AToolUse toolUse) {
            // A tool use block start opens a call. Its input arrives later as partial JSON deltas
            // for the same index.
            functionCallByIndex.put(delta.index(), new AnthropicStreamingFunctionCall(toolUse));
        }
        else if (delta.content() instanceof AContent.AInputJson inputJson) {
            // Partial JSON for an index with no opened tool call is dropped.
            if (functionCallByIndex.containsKey(delta.index())) {
                functionCallByIndex.get(delta.index()).addArgumentData(inputJson.partial_json());
            }
        }
    }

    /**
     * A content chunk for a single block index. Subscribers get a paragraph break before the chunk
     * when it is a boundary; the accumulated content is not affected.
     *
     * @param boundary whether this chunk starts a new content block after the first one (index > 0)
     */
    private record ContentUpdate(int index, AContent content, boolean boundary) {
    }

    @Override
    public synchronized void handleError(Throwable throwable) {
        // Stored before the latches are released so that a reader woken by them sees the failure.
        responseException = throwable;

        readyLatch.countDown();
        rateLimitHeadersLatch.countDown();

        for (ContentSubscriber subscriber : subscribers) {
            try {
                subscriber.onError(throwable);
            }
            catch (RuntimeException e) {
                LOG.error("Subscriber failed handling stream error ({})", throwable.toString(), e);
            }
        }
    }

    @Override
    public synchronized void handleStreamEnd() {
        // A stream that ends without any stop reason is turned into an error instead of a
        // completion.
        String finishReason = getFinishReason().orElse(null);
        if (finishReason == null) {
            handleError(new IllegalStateException("Stream ended without finish reason"));
            return;
        }

        // This also skips completion when an earlier handleError has already released the latch.
        if (readyLatch.getCount() == 0) {
            // Already completed so ignore
            return;
        }

        // These results must all be set before readyLatch opens, because the getters read them
        // without the lock.
        reasoningContent = getCurrentContent(reasoningContents);
        content = getCurrentContent(contents);
        resultMessage = createMessage(content, functionCallByIndex.values().stream().toList(), reasoningContent);

        // Token counts default to 0 when no usage arrived in any message event.
        tokenLog = Optional.of(new TokenLogRequest(
                getPrompt().model(),
                message.map(AMessage::usage).map(AUsage::inputTokens).orElse(0),
                message.map(AMessage::usage).map(AUsage::outputTokens).orElse(0)
        ));

        // Released only after every result field is set, so waiting readers see a complete state.
        readyLatch.countDown();

        for (ContentSubscriber subscriber : subscribers) {
            try {
                subscriber.onComplete(finishReason);
            }
            catch (RuntimeException e) {
                LOG.error("Subscriber failed handling stream completion", e);
            }
        }
    }

    /**
     * Joins buffers in index order, adding a blank line only after text already joined. Example:
     * buffers "", "A", "B" give "A\n\nB"; all-empty buffers give an empty Optional.
     */
    private static Optional<String> getCurrentContent(Map<Integer, StringBuilder> contentMap) {
        StringBuilder builder = new StringBuilder();
        for (StringBuilder content : contentMap.values()) {
            if (!builder.isEmpty()) {
                builder.append("\n\n");
            }
            builder.append(content);
        }
        return builder.isEmpty() ? Optional.empty() : Optional.of(builder.toString());
    }


    @Override
    public synchronized void addSubscriber(ContentSubscriber subscriber) {
        // A late subscriber is caught up: the accumulated reasoning, then the accumulated text,
        // are replayed as one chunk each, followed by the terminal event if one is known.
        subscribers.add(subscriber);

        getCurrentContent(reasoningContents).ifPresent(subscriber::onReasoning);
        getCurrentContent(contents).ifPresent(subscriber::onContent);

        if (responseException != null) {
            subscriber.onError(responseException);
        }
        else {
            // A stop reason can arrive in a message delta before handleStreamEnd, so a late
            // subscriber may get onComplete before the stream has actually ended.
            getFinishReason().ifPresent(subscriber::onComplete);
        }
    }

    /**
     * Filled from the response headers, independently of the event stream.
     */
    public synchronized void addRateLimitHeaders(ARateLimitHeaders rateLimitHeaders) {
        this.rateLimitHeaders = rateLimitHeaders;
        this.rateLimitHeadersLatch.countDown();
    }

    @Override
    public String getResultState() {
        try {
            // Called for its waiting and error check. Any failure, including interruption or a
            // stream error, becomes "error"; otherwise the result is the stop reason.
            getResponseMessage();
        } catch (RuntimeException e) {
            return "error";
        }
        return getFinishReason().orElse("error");
    }

    @Override
    public boolean isSuccess() {
        // Success means the result state appears in AnthropicService.FINISH_REASONS_OK.
        return AnthropicService.FINISH_REASONS_OK.contains(getResultState());
    }

    private Optional<String> getFinishReason() {
        return message.map(AMessage::stopReason);
    }

    @Override
    public Message getResponseMessage() {
        try {
            readyLatch.await();
            if (responseException != null) {
                throw new ApiResponseException(responseException, "Reading message failed unexpectedly");
            }
            return resultMessage;
        } catch (InterruptedException e) {
            throw new ApiResponseException(e, "Interrupted while waiting for response");
        }
    }

    @Override
    public Optional<String> getTextContent() {
        // Waits and rethrows a stream error first; content is assigned before readyLatch opens.
        getResponseMessage();
        return this.content;
    }

    @Override
    public List<FunctionCall> getFunctionCalls() {
        try {
            readyLatch.await();
            if (responseException != null) {
                throw new ApiResponseException(responseException, "Reading message failed unexpectedly");
            }
            // Calls come back in block-index order because functionCallByIndex is a TreeMap.
            return functionCallByIndex.values().stream().map(FunctionCall.class::cast).toList();
        } catch (InterruptedException e) {
            throw new ApiResponseException(e, "Interrupted while waiting for response");
        }
    }

    @Override
    public ARateLimitHeaders getRateLimitHeaders() {
        try {
            // Waits until headers are set or an error occurred; after an error this returns
            // whatever was stored, possibly null.
            rateLimitHeadersLatch.await();
            return rateLimitHeaders;
        } catch (InterruptedException e) {
            throw new ApiResponseException(e, "Interrupted while waiting for rate limit headers");
        }
    }

    /**
     * Non-static so that it can wait on the outer readyLatch and see the outer responseException.
     */
    private class AnthropicStreamingFunctionCall implements FunctionCall {

        private final String functionName;
        private final String toolCallId;
        /**
         * Appended to only from contentUpdate, which runs under the outer object's lock.
         */
        private volatile StringBuilder argumentDataBuilder;

        public AnthropicStreamingFunctionCall(AContent.AToolUse toolUse) {
            this.functionName = toolUse.name();
            this.toolCallId = toolUse.id();
            this.argumentDataBuilder = new StringBuilder();
        }

        @Override
        public String getFunctionName() {
            return functionName;
        }

        private void addArgumentData(String partialJson) {
            argumentDataBuilder.append(partialJson);
        }

        @Override
        public String getArgumentData() {
            try {
                // Arguments are only complete once the stream ends, so this blocks like the outer
                // getters do.
                readyLatch.await();
                if (responseException != null) {
                    throw new ApiResponseException(responseException, "Function call failed unexpectedly");
                }
                return argumentDataBuilder.toString();
            }
            catch (InterruptedException e) {
                throw new ApiResponseException(e, "Interrupted while waiting for response");
            }
        }

        @Override
        public String getToolCallId() {
            return toolCallId;
        }
    }

}
