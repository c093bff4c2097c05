/*
 * Collects a Perplexity chat reply that arrives as a stream of server-sent JSON events, and passes
 * each text fragment on to subscribers as it arrives. Each parsed PChatResult is kept in order;
 * handleStreamEnd joins their text and builds the assistant message, and handleError records the
 * failure. Either one releases a one-shot latch, so getResponseMessage, getTextContent and
 * getTokenLogRequest block until the stream has finished. Citations from the events become
 * numbered references that are attached to the message and to the plain-text form.
 */
package fi.valnotia.ai.spring.provider.perplexity;

import fi.valnotia.ai.spring.ApiResponseException;
import fi.valnotia.ai.spring.ContentSubscriber;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.chat.prompt.content.ReferencesContent;
import fi.valnotia.ai.spring.log.entity.TokenLogRequest;
import fi.valnotia.ai.spring.provider.perplexity.response.PUsage;
import fi.valnotia.ai.spring.provider.perplexity.response.chat.PChatResult;
import fi.valnotia.ai.spring.provider.perplexity.response.chat.PChoice;
import fi.valnotia.ai.spring.provider.perplexity.response.chat.PDelta;
import fi.valnotia.ai.spring.util.RateLimitHeaders;
import fi.valnotia.ai.spring.util.SseJsonConsumer;

import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerplexityStreamingChatResponse extends ChatResponse implements SseJsonConsumer<PChatResult> {

    private static final Logger LOG = LoggerFactory.getLogger(PerplexityStreamingChatResponse.class);
    /**
     * Matches a bracketed number, e.g. "text[3]", which getTextContent turns into "text [3]".
     */
    private static final Pattern REFERENCE_REGEX = Pattern.compile("(?<=\\S)(\\[\\d+\\])");

    /**
     * Holds every event in arrival order. Replay and text joining read it from the front, the
     * finish reason is read from the last entry, and usage is searched from the newest entry
     * backwards.
     */
    private final Deque<PChatResult> results = new ConcurrentLinkedDeque<>();
    private List<ContentSubscriber> subscribers = new ArrayList<>();
    /**
     * Counted down once by a stream error or by a successful end; a second countdown has no effect
     * because the count is already zero.
     */
    private final CountDownLatch responseCompleteLatch = new CountDownLatch(1);

    /**
     * Set only in handleStreamEnd, so it stays empty after an error.
     */
    private Optional<String> content = Optional.empty();
    private Optional<ReferencesContent> references = Optional.empty();
    private Message message;
    private List<String> citations = new ArrayList<>();
    /**
     * When set, blocking readers throw instead of returning the message, and late subscribers get
     * onError instead of onComplete.
     */
    private volatile Throwable responseException;
    /**
     * Null until the stream ends or fails; getTokenLogRequest reads it only after the latch opens.
     */
    private volatile Optional<TokenLogRequest> tokenLog;

    public PerplexityStreamingChatResponse(ChatPrompt prompt) {
        super(prompt);
    }

    @Override
    public Class<PChatResult> getEventClass() {
        return PChatResult.class;
    }

    /**
     * Every event is stored, including one with no choices, so its usage and finish data stay
     * available. Subscribers are told only about non-empty text, and a subscriber that throws is
     * logged without stopping the others.
     */
    @Override
    public synchronized void addResult(PChatResult result) {
        results.add(result);

        if (result.choices().isEmpty()) {
            return;
        }

        // Update subscribers
        Optional<String> contentUpdate = getContent(result);
        for (ContentSubscriber subscriber : subscribers) {
            try {
                contentUpdate.ifPresent(subscriber::onContent);
            } catch (RuntimeException e) {
                LOG.error("Subscriber failed handling content update", e);
            }
        }

        // Each non-empty citation list replaces the previous one, so the last such list in the
        // stream is the one used.
        if (result.citations() != null && !result.citations().isEmpty()) {
            this.citations = result.citations();
        }
    }

    @Override
    public synchronized void handleError(Throwable throwable) {
        this.responseException = throwable;
        this.tokenLog = readUsage();
        responseCompleteLatch.countDown();

        // Update subscribers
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

        // Taken from the last event only; if that event has no finish reason, the stream is
        // treated as failed.
        String finishReason = getFinishReason().orElse(null);

        if (finishReason == null) {
            handleError(new IllegalStateException("Stream ended without finish reason"));
            return;
        }

        // Usage is refreshed even when an error already completed the response; the early return
        // below then skips building the message.
        tokenLog = readUsage();

        if (responseCompleteLatch.getCount() == 0) {
            return;
        }

        // Joins the fragments of all events in order, e.g. "Hel" + "lo" gives "Hello".
        this.content = Optional.of(results.stream()
                .map(PerplexityStreamingChatResponse::getContent)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.joining()));

        if (citations != null && !citations.isEmpty()) {
            // Numbers citations from 1, e.g. ["a.com", "b.com"] gives {"[1]"="a.com",
            // "[2]"="b.com"}, matching the bracket markers in the text.
            Map<String, String> mappedReferences = IntStream.range(1, citations.size() + 1)
                    .boxed()
                    .collect(Collectors.toMap(i -> "[%s]".formatted(i), i -> citations.get(i - 1)));

            this.references = Optional.of(MessageContent.references(mappedReferences));
            this.message = Message.assistant(List.of(
                    MessageContent.text(this.content.orElseThrow()),
                    this.references.get()));
        } else {
            this.references = Optional.empty();
            this.message = Message.assistant(this.content.orElseThrow());
        }

        // Released only after content, references and message are set, so readers never see a
        // half-built response.
        responseCompleteLatch.countDown();

        // Update subscribers
        for (ContentSubscriber subscriber : subscribers) {
            try {
                subscriber.onComplete(finishReason);
            } catch (RuntimeException e) {
                LOG.error("Subscriber failed handling stream completion", e);
            }
        }
    }

    /**
     * Joins the delta texts of all choices and skips nulls; an empty join gives an empty Optional.
     */
    private static Optional<String> getContent(PChatResult result) {
        return Optional.of(result.choices().stream()
                        .map(PChoice::delta)
                        .map(PDelta::content)
                        .filter(Objects::nonNull)
                        .collect(Collectors.joining()))
                .filter(str -> !str.isEmpty());
    }

    @Override
    public synchronized void addSubscriber(ContentSubscriber subscriber) {
        subscribers.add(subscriber);

        // Send already received results to the new subscriber
        for (PChatResult result : results) {
            getContent(result)
                    .ifPresent(subscriber::onContent);
        }

        if (responseException != null) {
            subscriber.onError(responseException);

        } else {
            getFinishReason().ifPresent(subscriber::onComplete);
        }
    }

    @Override
    public String getResultState() {
        // Blocks until completion and reports "error" if reading the message throws or no finish
        // reason exists; otherwise it returns the finish reason itself.
        try {
            getResponseMessage();
        } catch (RuntimeException e) {
            return "error";
        }
        return getFinishReason().orElse("error");
    }

    @Override
    public boolean isSuccess() {
        return PerplexityService.FINISH_REASONS_OK.contains(getResultState());
    }

    /**
     * Empty when no events have arrived or the last one has no non-null finish reason.
     */
    private Optional<String> getFinishReason() {
        return Optional.ofNullable(results.peekLast())
                .flatMap(PerplexityStreamingChatResponse::getFinishReason);
    }

    private static Optional<String> getFinishReason(PChatResult result) {
        return result.choices().stream()
                .map(PChoice::finishReason)
                .filter(Objects::nonNull)
                .findFirst();
    }

    @Override
    public Message getResponseMessage() {
        try {
            // Waits for either handleStreamEnd or handleError; an interrupt is wrapped in
            // ApiResponseException.
            responseCompleteLatch.await();

            if (this.responseException != null) {
                throw new ApiResponseException(responseException, "Reading message failed unexpectedly");
            }
            return message;

        } catch (InterruptedException e) {
            throw new ApiResponseException(e, "Interrupted while waiting for response");
        }
    }

    @Override
    public Optional<String> getTextContent() {
        // Called for its wait-and-throw effect before the fields are read. With references,
        // "see[1]" becomes "see [1]", followed by a blank line and the references text.
        getResponseMessage();

        if (references.isPresent()) {
            return content.map(textContent -> REFERENCE_REGEX.matcher(textContent)
                            .replaceAll(" $1"))
                    .map(textContent -> textContent + "\n\n" + references.get().asText());
        }

        return content;
    }

    @Override
    public RateLimitHeaders getRateLimitHeaders() {
        return RateLimitHeaders.EMPTY;
    }

    @Override
    public TokenLogRequest getTokenLogRequest() {
        try {
            // Falls back to an empty record for the prompt's model when no event carried usage.
            responseCompleteLatch.await();

            return tokenLog.orElseGet(() -> TokenLogRequest.createEmpty(getPrompt().model()));

        } catch (InterruptedException e) {
            throw new ApiResponseException(e, "Interrupted while waiting for response");
        }
    }

    /**
     * Returns the usage of the newest event that has any, with its prompt and completion token
     * counts; otherwise it returns empty.
     */
    private Optional<TokenLogRequest> readUsage() {
        // Read usage from the latest result that has it
        Iterator<PChatResult> it = results.descendingIterator();
        while (it.hasNext()) {
            PChatResult lastResult = it.next();
            PUsage usage = lastResult.usage();
            if (usage != null) {
                return Optional.of(new TokenLogRequest(
                        getPrompt().model(),
                        usage.promptTokens().intValue(),
                        usage.completionTokens().intValue()));
            }
        }
        return Optional.empty();
    }
}
