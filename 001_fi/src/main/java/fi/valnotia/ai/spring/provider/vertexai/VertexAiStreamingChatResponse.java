/*
 * Collects a streamed generate-content reply that arrives as JSON server-sent events. Text and
 * reasoning deltas go to subscribers as each chunk arrives, and the final assistant message is
 * assembled once the stream ends. Chunks are appended to a concurrent deque; handleStreamEnd or
 * handleError then releases the latches, and the getters block on responseCompleteLatch until that
 * happens. The mutating methods and addSubscriber synchronize on this instance, so a late
 * subscriber's replay never interleaves with live forwarding. The final text, reasoning, function
 * calls and references are all derived from the first candidate of every stored chunk.
 */
package fi.valnotia.ai.spring.provider.vertexai;

import static java.util.function.Predicate.not;

import fi.valnotia.ai.spring.ApiResponseException;
import fi.valnotia.ai.spring.ContentSubscriber;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.chat.prompt.content.ReferencesContent;
import fi.valnotia.ai.spring.log.entity.TokenLogRequest;
import fi.valnotia.ai.spring.provider.vertexai.response.VCandidate;
import fi.valnotia.ai.spring.provider.vertexai.response.VCitationMetadata;
import fi.valnotia.ai.spring.provider.vertexai.response.VContent;
import fi.valnotia.ai.spring.provider.vertexai.response.VGenerateContentResponse;
import fi.valnotia.ai.spring.provider.vertexai.response.VGroundingMetadata;
import fi.valnotia.ai.spring.provider.vertexai.response.VPart;
import fi.valnotia.ai.spring.provider.vertexai.response.VUrlContextMetadata;
import fi.valnotia.ai.spring.provider.vertexai.response.VUsageMetadata;
import fi.valnotia.ai.spring.util.SseJsonConsumer;
import fi.valnotia.utils.collection.CollectionUtils;
import fi.valnotia.utils.string.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VertexAiStreamingChatResponse extends ChatResponse implements SseJsonConsumer<VGenerateContentResponse> {

    private static final Logger LOG = LoggerFactory.getLogger(VertexAiStreamingChatResponse.class);

    /**
     * Chunks are kept in arrival order. A concurrent deque lets unsynchronized readers such as
     * getFinishReason iterate while addResult appends, and descendingIterator finds the newest
     * usage and finish reason.
     */
    private final Deque<VGenerateContentResponse> results = new ConcurrentLinkedDeque<>();
    private List<ContentSubscriber> subscribers = new ArrayList<>();

    private final CountDownLatch responseCompleteLatch = new CountDownLatch(1);
    private final CountDownLatch functionCallLatch = new CountDownLatch(1);

    /**
     * These fields are written only in handleStreamEnd before the latch is released; readers await
     * the latch first, and CountDownLatch's happens-before guarantee makes the written values
     * visible to them.
     */
    private Optional<String> content = Optional.empty();
    private Optional<String> reasoningContent = Optional.empty();
    private Optional<ReferencesContent> references =
            Optional.empty();
    private List<VertexAiFunctionCall> functionCalls;
    private Message responseMessage;
    /**
     * Both fields are volatile because getResponseMessage and getTokenLogRequest read them outside
     * the monitor. usage is assigned on both the end path and the error path before any latch is
     * released.
     */
    private volatile Throwable responseException;
    private volatile Optional<TokenLogRequest> usage;

    public VertexAiStreamingChatResponse(ChatPrompt prompt) {
        super(prompt);
    }

    @Override
    public Class<VGenerateContentResponse> getEventClass() {
        return VGenerateContentResponse.class;
    }

    @Override
    public synchronized void addResult(VGenerateContentResponse result) {
        results.add(result);

        // A chunk with no candidates or no content is still stored, because readUsage and
        // getFinishReason may find usage or a finish reason in it.
        if (result.candidates().isEmpty() || result.candidates().get(0).content() == null) {
            // Nothing to forward to subscribers
            return;
        }

        var contentUpdate = VertexAiStreamingChatResponse.getContent(result);
        var reasoningUpdate = VertexAiStreamingChatResponse.getReasoningContent(result);

        // A failing subscriber is logged and does not stop the others. If onContent throws, that
        // subscriber misses onReasoning for the same chunk.
        for (ContentSubscriber subscriber : subscribers) {
            try {
                contentUpdate.ifPresent(subscriber::onContent);
                reasoningUpdate.ifPresent(subscriber::onReasoning);
            } catch (RuntimeException e) {
                LOG.error("Subscriber failed handling content update", e);
            }
        }
    }

    @Override
    public synchronized void handleError(Throwable e) {
        this.responseException = e;
        this.usage = readUsage();

        responseCompleteLatch.countDown();
        functionCallLatch.countDown();

        for (ContentSubscriber subscriber : subscribers) {
            try {
                subscriber.onError(e);
            } catch (RuntimeException ex) {
                LOG.error("Subscriber failed handling stream error ({})", e.toString(), ex);
            }
        }
    }

    @Override
    public synchronized void handleStreamEnd() {
        var finishReason = getFinishReason().orElse(null);

        // A stream in which no chunk carried a finish reason is treated as failed.
        if (finishReason == null) {
            handleError(new IllegalStateException("Stream ended without finish reason"));
            return;
        }

        // Usage is refreshed before the check below. If handleError already released the latch,
        // the message is not built and subscribers are not told a second time.
        this.usage = readUsage();

        if (responseCompleteLatch.getCount() == 0L) {
            return;
        }

        // The text is the non-thought text of all chunks joined in order; for example, chunks
        // "Hel" and "lo" give "Hello". If StringUtils.hasText rejects the joined result, content
        // stays empty.
        content = Optional.of(results.stream()
                        .map(VertexAiStreamingChatResponse::getContent)
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .collect(Collectors.joining()))
                .filter(StringUtils::hasText);

        reasoningContent = Optional.of(results.stream()
                        .map(VertexAiStreamingChatResponse::getReasoningContent)
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .collect(Collectors.joining()))
                .filter(StringUtils::hasText);

        // Order matters: createMessage reads functionCalls, references, content and
        // reasoningContent, so they are set first. The latches are released only afterwards, so
        // waiting readers see complete fields.
        functionCalls = createFunctionCalls();
        references = getReferences();
        responseMessage = createMessage();

        functionCallLatch.countDown();
        responseCompleteLatch.countDown();

        for (ContentSubscriber subscriber : subscribers) {
            try {
                subscriber.onComplete(finishReason);
            } catch (RuntimeException e) {
                LOG.error("Subscriber failed handling stream completion", e);
            }
        }
    }

    private Message createMessage() {
        // The parts go in as text, tool calls, references, then reasoning; the capacity of 3 is
        // only an initial size.
        var contents = new ArrayList<MessageContent>(3);
        content.map(MessageContent::text).ifPresent(contents::add);

        if (!functionCalls.isEmpty()) {
            contents.add(MessageContent.toolCalls(functionCalls));
        }

        references.ifPresent(contents::add);

        reasoningContent.map(MessageContent::reasoning).ifPresent(contents::add);

        return Message.assistant(contents);
    }

    /**
     * Only the first candidate of each chunk is used. Entries are keyed by title (a citation
     * without a title by its URI, one without a URI is skipped), so for a repeated title the last
     * URI seen wins, and grounding entries override citation entries.
     */
    private Optional<ReferencesContent> getReferences() {
        var references = new HashMap<String, String>();

        var candidates = results.stream()
                .map(VGenerateContentResponse::candidates)
                .map(CollectionUtils::first)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .toList();

        candidates.stream()
                .map(VCandidate::citationMetadata)
                .filter(Objects::nonNull)
                .map(VCitationMetadata::citations)
                .flatMap(Collection::stream)
                .filter(c -> c.uri() != null)
                .forEach(c -> references.put(c.title() != null ? c.title() : c.uri(), c.uri()));

        candidates.stream()
                .map(VCandidate::groundingMetadata)
                .filter(Objects::nonNull)
                .map(VGroundingMetadata::groundingChunks)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .map(VGroundingMetadata.VGroundingChunk::chunk)
                .forEach(c -> references.put(c.title(), c.uri()));

        // URL context metadata is only logged at debug level and adds nothing to the references.
        printUrlContext(candidates);

        if (references.isEmpty()) {
            return Optional.empty();
        } else {
            return Optional.of(MessageContent.references(references));
        }
    }

    private static void printUrlContext(List<VCandidate> candidates) {
        candidates.stream()
                .map(VCandidate::urlContextMetadata)
                .filter(Objects::nonNull)
                .map(VUrlContextMetadata::urlMetadata)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .forEach(u -> LOG.debug("URL Context: {} => {}", u.retrievedUrl(), u.urlRetrievalStatus()));
    }

    /**
     * Function calls are collected from every chunk's first candidate in arrival order, one per
     * part that carries a functionCall. If there are none, the result is an empty list, which
     * createMessage relies on.
     */
    private List<VertexAiFunctionCall> createFunctionCalls() {
        return results.stream()
                .map(VGenerateContentResponse::candidates)
                .map(CollectionUtils::first)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(VCandidate::content)
                .filter(Objects::nonNull)
                .map(VContent::parts)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .map(VPart::functionCall)
                .filter(Objects::nonNull)
                .map(VertexAiFunctionCall::new)
                .toList();
    }

    @Override
    public synchronized void addSubscriber(ContentSubscriber subscriber) {
        this.subscribers.add(subscriber);

        for (VGenerateContentResponse result : results) {
            getContent(result).ifPresent(subscriber::onContent);
            getReasoningContent(result).ifPresent(subscriber::onReasoning);
        }

        if (responseException != null) {
            subscriber.onError(responseException);
        } else {
            getFinishReason().ifPresent(subscriber::onComplete);
        }
    }

    /**
     * Parts whose thought flag is null or false count as answer text, and their texts are joined.
     * A chunk without candidates or parts, or one whose joined text is empty, gives an empty
     * Optional.
     */
    private static Optional<String> getContent(VGenerateContentResponse result) {
        var content = CollectionUtils.first(result.candidates())
                .map(VCandidate::content)
                .map(VContent::parts)
                .orElseGet(List::of)
                .stream()
                .filter(p -> p.thought() == null || p.thought() == false)
                .map(VPart::text)
                .filter(Objects::nonNull)
                .collect(Collectors.joining());

        return Optional.ofNullable(content).filter(not(String::isEmpty));
    }

    /**
     * This is the complement of getContent: only parts explicitly flagged thought == true are
     * joined as reasoning.
     */
    private static Optional<String> getReasoningContent(VGenerateContentResponse result) {
        var reasoningContent = CollectionUtils.first(result.candidates())
                .map(VCandidate::content)
                .map(VContent::parts)
                .orElseGet(List::of)
                .stream()
                .filter(p -> p.thought() != null && p.thought() == true)
                .map(VPart::text)
                .filter(Objects::nonNull)
                .collect(Collectors.joining());

        return Optional.ofNullable(reasoningContent).filter(not(String::isEmpty));
    }

    @Override
    public String getResultState() {
        try {
            getResponseMessage();
        } catch (RuntimeException e) {
            return "error";
        }

        return getFinishReason().orElse("error");
    }

    @Override
    public boolean isSuccess() {
        return VertexAiService.FINISH_REASONS_OK.contains(getResultState());
    }

    private Optional<TokenLogRequest> readUsage() {
        // The deque is walked from the newest chunk backwards, so the latest usage report wins. If
        // no chunk has usage, the result is empty.
        var iterator = results.descendingIterator();

        while (iterator.hasNext()) {
            VUsageMetadata usage = iterator.next().usageMetadata();

            if (usage != null) {
                return Optional.of(new TokenLogRequest(getPrompt().model(), usage.createTokenUsageLog()));
            }
        }

        return Optional.empty();
    }

    private Optional<String> getFinishReason() {
        // This returns the finish reason of the newest chunk whose first candidate has one; chunks
        // without a reason are skipped.
        var iterator = results.descendingIterator();

        while (iterator.hasNext()) {
            var finishReason = getFinishReason(iterator.next());

            if (finishReason.isPresent()) {
                return finishReason;
            }
        }

        return Optional.empty();
    }

    private static Optional<String> getFinishReason(VGenerateContentResponse result) {
        return CollectionUtils.first(result.candidates())
                .map(VCandidate::finishReason);
    }

    @Override
    public Message getResponseMessage() {
        try {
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
        // Reference lines are appended after a blank line as markdown links, for example "Answer"
        // with one reference gives "Answer\n\n[Doc](u)". Their order follows HashMap iteration,
        // and if there is no text content, no references are returned either.
        getResponseMessage();

        var refText = references.map(ReferencesContent::getReferences)
                .map(r -> r.entrySet().stream()
                        .map(e -> "[%s](%s)".formatted(e.getKey(), e.getValue()))
                        .collect(Collectors.joining("\n")));

        return content.map(c -> refText.map(r -> c + "\n\n" + r)
                .orElse(c));
    }

    @Override
    public List<VertexAiFunctionCall> getFunctionCalls() {
        // The call is made only for its blocking and its error check; on success the list is the
        // one built at stream end.
        getResponseMessage();
        return this.functionCalls;
    }

    @Override
    public TokenLogRequest getTokenLogRequest() {
        try {
            responseCompleteLatch.await();
            return this.usage
                    .orElseGet(() -> TokenLogRequest.createEmpty(getPrompt().model()));
        } catch (InterruptedException e) {
            throw new ApiResponseException(e, "Interrupted while waiting for response");
        }
    }
}
