/*
 * Buffers streamed message chunks from an assistant run, pushes each to subscribers as it arrives,
 * and builds the final message once the stream ends. A producer calls addResult for each chunk,
 * then handleStreamEnd or handleError. Those methods and addSubscriber share one lock, so a
 * subscriber added late is replayed the buffered chunks and then the end state, with no chunk
 * arriving in between. getMessage blocks on contentLatch until the stream ends or fails.
 */
package fi.valnotia.ai.spring.provider.openai;

import fi.valnotia.ai.spring.ApiResponseException;
import fi.valnotia.ai.spring.AssistantContentSubscriber;
import fi.valnotia.ai.spring.assistant.AssistantResponse;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.provider.openai.response.threads.OMessageContent;
import fi.valnotia.ai.spring.provider.openai.response.threads.OMessageDelta;
import fi.valnotia.ai.spring.provider.openai.response.threads.OText;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AssistantResponse implementation for streaming responses from OpenAI.
 */
public class OpenAiStreamingAssistantResponse implements AssistantResponse {

    private final Logger LOG = LoggerFactory.getLogger(OpenAiStreamingAssistantResponse.class);

    /**
     * Every chunk in arrival order; it is replayed to late subscribers and joined into the final
     * message.
     */
    private final Deque<OMessageDelta> results = new ConcurrentLinkedDeque<>();

    /**
     * Annotations gathered from all chunks so far; a late subscriber gets the whole list with each
     * replayed chunk.
     */
    private final List<OpenAiAssistantResponse.Annotation> annotations = new ArrayList<>();

    /**
     * Released by either stream end or error; addSubscriber reads a zero count as "stream over".
     */
    private final CountDownLatch responseCompleteLatch = new CountDownLatch(1);

    /**
     * Released once content is built or an error is recorded; getMessage waits on it.
     */
    private final CountDownLatch contentLatch = new CountDownLatch(1);

    private List<AssistantContentSubscriber> subscribers = new ArrayList<>();

    /**
     * Stays empty if an error released contentLatch before the stream ended.
     */
    private Optional<Message> content = Optional.empty();

    /**
     * Set by handleError and read without the lock by getMessage, hence volatile.
     */
    private volatile Throwable responseException;

    synchronized void addResult(final OMessageDelta result) {
        this.results.add(result);

        // Null when the chunk has no non-empty text, so subscribers can get an update that carries
        // only annotations.
        var contentUpdate = getContent(result).orElse(null);
        var newAnnotations = getAnnotations(result).orElse(List.of());

        for(var subscriber : subscribers) {
            // A failing subscriber is logged and skipped, so the others and the stream still
            // proceed.
            try {
                subscriber.onContent(new OpenAiAssistantResponse.AssistantContent(contentUpdate, newAnnotations));
            } catch(RuntimeException e) {
                LOG.error("Subscriber failed handling content update", e);
            }
        }

        // Added after notifying, so live subscribers get only this chunk's annotations, never the
        // accumulated list.
        this.annotations.addAll(newAnnotations);
    }

    synchronized void handleError(final Throwable throwable) {
        // Written before the latches are released, so a thread woken in getMessage sees the error.
        responseException = throwable;
        contentLatch.countDown();
        responseCompleteLatch.countDown();

        for(var consumer: subscribers) {
            try {
                consumer.onError(throwable);
            } catch(RuntimeException e) {
                LOG.error("Subscriber failed handling stream error ({})", throwable.toString(), e);
            }
        }
    }

    synchronized void handleStreamEnd() {
        // Builds the message at most once and not after an error. For example, chunks "Hel" and
        // "lo" join to "Hello".
        if (contentLatch.getCount() > 0) {
            content = Optional.of(Message.assistant(results.stream()
                    .map(OpenAiStreamingAssistantResponse::getContent)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.joining())));

            contentLatch.countDown();
        }

        responseCompleteLatch.countDown();

        for(var subscriber: subscribers) {
            try {
                subscriber.onComplete("stop");
            } catch(RuntimeException e) {
                LOG.error("Subscriber failed handling stream completion", e);
            }
        }
    }

    private static Optional<String> getContent(OMessageDelta result) {
        // Joins the text values of one chunk's parts, dropping null values; an empty join becomes
        // empty. For example, "a", null, "b" gives "ab".
        return Optional.of(result.delta()
                .content()
                .stream()
                .map(OMessageContent::text)
                .map(OText::value)
                .filter(Objects::nonNull)
                .collect(Collectors.joining()))
                .filter(s -> !s.isEmpty());
    }

    private static Optional<List<OpenAiAssistantResponse.Annotation>> getAnnotations(OMessageDelta result) {
        // Never empty; texts whose annotation list is null are skipped.
        return Optional.of(result.delta()
                .content()
                .stream()
                .map(OMessageContent::text)
                .filter(t -> t.annotations() != null)
                .flatMap(t -> t.annotations().stream())
                .map(OpenAiAssistantResponse::createAnnotation)
                .toList());
    }

    @Override
    public synchronized void addSubscriber(AssistantContentSubscriber subscriber) {
        subscribers.add(subscriber);

        // Chunks that carry only annotations are not replayed.
        for(var result: results) {
            getContent(result).ifPresent(r -> subscriber.onContent(new OpenAiAssistantResponse.AssistantContent(r, annotations)));
        }

        // Checked first because handleError also releases responseCompleteLatch.
        if (responseException != null) {
            subscriber.onError(responseException);
        } else if (responseCompleteLatch.getCount() == 0) {
            subscriber.onComplete("stop");
        }
    }

    @Override
    public String getResultState() {
        // Blocks like getMessage; "error" covers both a failed stream and an interrupted wait.
        try {
            getMessage();
            return "stop";
        } catch (RuntimeException e) {
            return "error";
        }
    }

    @Override
    public Optional<Message> getMessage() {
        try {
            // No timeout: without a call to handleStreamEnd or handleError this waits
            // indefinitely.
            contentLatch.await();
            if (responseException != null) {
                throw new ApiResponseException(responseException, "Reading message failed unexpectedly");
            }
            return content;
        } catch (InterruptedException e) {
            throw new ApiResponseException(e, "Interrupted while waiting for response");
        }
    }

    @Override
    public boolean isSuccess() {
        // Blocks until the stream ends, since getResultState waits on getMessage.
        return OpenAiService.FINISH_REASONS_OK.contains(getResultState());
    }
}
