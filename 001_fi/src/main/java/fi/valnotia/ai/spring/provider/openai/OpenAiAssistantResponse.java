/*
 * Collects one assistant reply delivered in batches of thread messages, passes each batch's text
 * to subscribers, and lets callers block until the reply is finished. addResult appends text and
 * annotations and, on the final batch, handleStreamEnd fixes the message and releases a one-shot
 * latch. handleError records the failure and releases the same latch. getMessage, isSuccess and
 * getResultState wait on that latch, and addSubscriber replays what has already arrived to late
 * subscribers. Mutating methods are synchronized on the instance, and the error field is volatile
 * because getMessage reads it without the lock.
 */
package fi.valnotia.ai.spring.provider.openai;

import fi.valnotia.ai.spring.ApiResponseException;
import fi.valnotia.ai.spring.AssistantContentSubscriber;
import fi.valnotia.ai.spring.assistant.AssistantResponse;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.provider.openai.response.threads.OAnnotation;
import fi.valnotia.ai.spring.provider.openai.response.threads.OFileCitation;
import fi.valnotia.ai.spring.provider.openai.response.threads.OFilePath;
import fi.valnotia.ai.spring.provider.openai.response.threads.OMessageContent;
import fi.valnotia.ai.spring.provider.openai.response.threads.OText;
import fi.valnotia.ai.spring.provider.openai.response.threads.OThreadMessage;
import fi.valnotia.ai.spring.provider.openai.response.threads.OThreadMessageList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenAiAssistantResponse implements AssistantResponse {

    private static final Logger LOG = LoggerFactory.getLogger(OpenAiAssistantResponse.class);

    private final StringBuilder messageBuilder = new StringBuilder();
    /**
     * Counted down by the first end of stream or by an error; a count of zero means the reply is
     * finished.
     */
    private final CountDownLatch readyLatch = new CountDownLatch(1);
    private final List<Annotation> annotations = new ArrayList<>();
    private String messageId;
    private List<AssistantContentSubscriber> subscribers = new ArrayList<>();
    private Optional<Message> content = Optional.empty();
    private volatile Throwable responseException;

    synchronized void addResult(
        final OThreadMessageList result,
        final String beforeMessageId,
        final boolean isDone) {
        // Batches that arrive with neither a done flag nor a message id are ignored.
        if (isDone || beforeMessageId != null) {
            if (beforeMessageId != null) {
                // A later non-null id replaces the earlier one; OpenAiAssistant reads it on
                // completion as its next beforeId.
                messageId = beforeMessageId;
            }
            List<OThreadMessage> messages = result.data();

            final String contentUpdate = getContent(messages)
                .orElse(null);
            if (contentUpdate != null && !contentUpdate.isEmpty()) {
                final List<Annotation> newAnnotations = getAnnotations(messages)
                    .orElse(List.of());
                for (final AssistantContentSubscriber subscriber : subscribers) {
                    try {
                        // Subscribers are notified before the text is appended, so a non-empty
                        // builder means an earlier update exists and a blank-line separator goes
                        // first. Updates "Hello" then "World" reach subscribers as "Hello",
                        // "\n\n", "World" and leave "Hello\n\nWorld" in the builder.
                        if (!messageBuilder.isEmpty()) {
                            subscriber.onContent(new AssistantContent("\n\n"));
                        }
                        subscriber.onContent(new AssistantContent(
                            contentUpdate,
                            newAnnotations));
                    } catch (RuntimeException e) {
                        LOG.error("Subscriber failed handling content update", e);
                    }
                }
                if (!messageBuilder.isEmpty()) {
                    messageBuilder.append("\n\n");
                }
                messageBuilder.append(contentUpdate);
                annotations.addAll(newAnnotations);
            }

            // Runs even when this batch had no text, so completion is reported regardless.
            if (isDone) {
                handleStreamEnd();
            }
        }
    }

    synchronized void handleError(final Throwable throwable) {
        // Releasing the latch makes waiting getMessage calls throw with this error instead of
        // returning content.
        responseException = throwable;
        readyLatch.countDown();
        for (final AssistantContentSubscriber subscriber : subscribers) {
            try {
                subscriber.onError(throwable);
            } catch (RuntimeException e) {
                LOG.error("Subscriber failed handling stream error ({})", throwable.toString(), e);
            }
        }
    }

    private void handleStreamEnd() {
        // Only the first stream end fixes the content, and not at all if an error has already
        // released the latch. Subscribers still get onComplete on every call. Empty text gives an
        // empty Optional.
        if (readyLatch.getCount() > 0) {
            content = Optional.of(messageBuilder.toString())
                .filter(t -> !t.isEmpty())
                .map(Message::assistant);
            readyLatch.countDown();
        }
        for (final AssistantContentSubscriber subscriber : subscribers) {
            try {
                subscriber.onComplete("completed");
            } catch (RuntimeException e) {
                LOG.error("Subscriber failed handling stream completion", e);
            }
        }
    }

    private static Optional<String> getContent(final List<OThreadMessage> messages) {
        // Reverses the given list in place, so getAnnotations, which addResult calls afterwards,
        // sees the same reversed order; messages [A, B] yield "B\n\nA". The result is always
        // present and holds the empty string when there is no assistant text, which addResult
        // treats as no update.
        Collections.reverse(messages);
        return Optional.of(
            messages.stream()
                .filter(tm -> "assistant".equals(tm.role()))
                .flatMap(am -> am.content().stream())
                .filter(c -> "text".equals(c.type()))
                .map(OMessageContent::text)
                .map(OText::value)
                .filter(t -> !t.isEmpty())
                .collect(Collectors.joining("\n\n")));
    }

    private static Optional<List<Annotation>> getAnnotations(final List<OThreadMessage> messages) {
        // Takes annotations only from non-empty assistant text parts and drops any type that
        // createAnnotation does not know.
        return Optional.of(
            messages.stream()
                .filter(tm -> "assistant".equals(tm.role()))
                .flatMap(am -> am.content().stream())
                .filter(c -> "text".equals(c.type()))
                .map(OMessageContent::text)
                .filter(t -> !t.value().isEmpty())
                .flatMap(t -> t.annotations().stream())
                .map(OpenAiAssistantResponse::createAnnotation)
                .filter(Objects::nonNull)
                .toList());
    }

    public static Annotation createAnnotation(final OAnnotation annotation) {
        return switch (annotation.type()) {
            case "file_path" -> new FileAnnotation(annotation);
            case "file_citation" -> new CitationAnnotation(annotation);
            // Unknown types map to null, and getAnnotations filters them out.
            default -> null;
        };
    }

    @Override
    public synchronized void addSubscriber(final AssistantContentSubscriber subscriber) {
        subscribers.add(subscriber);
        // Runs under the same lock as addResult, so no batch can slip in between registering and
        // replaying the accumulated text. The replay arrives as one update carrying every
        // annotation so far. Unlike the other notifications, exceptions thrown by the subscriber
        // here reach the caller.
        if (!messageBuilder.isEmpty()) {
            subscriber.onContent(new AssistantContent(messageBuilder.toString(), annotations));
        }
        if (responseException != null) {
            subscriber.onError(responseException);
        } else if (readyLatch.getCount() == 0) {
            subscriber.onComplete("completed");
        }
    }

    @Override
    public String getResultState() {
        // Blocks, as isSuccess does, until the reply is finished.
        return isSuccess()
            ? "completed"
            : "error";
    }

    @Override
    public boolean isSuccess() {
        // Blocks until the latch is released and returns false when getMessage throws a
        // RuntimeException.
        try {
            getMessage();
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public Optional<Message> getMessage() {
        try {
            // Waits with no time limit until the stream ends or fails.
            readyLatch.await();
            if (responseException != null) {
                throw new ApiResponseException(
                    responseException,
                    "Reading message failed unexpectedly");
            }
            return content;
        } catch (InterruptedException e) {
            throw new ApiResponseException(e, "Interrupted while waiting for response");
        }
    }

    String getMessageId() {
        return messageId;
    }

    List<Annotation> getAnnotations() {
        return annotations;
    }

    public record AssistantContent(String content, List<Annotation> annotations) {

        /**
         * Used for separators, which carry no annotations.
         */
        AssistantContent(final String content) {
            this(content, List.of());
        }
    }

    public static class Annotation {
        private final String text;
        private final String externalReference;
        private final Integer startIndex;
        private final Integer endIndex;

        /**
         * Text and indexes come from the provider annotation; the external reference is the file
         * id chosen by the subclass.
         */
        public Annotation(final OAnnotation annotation, final String externalReference) {
            this.text = annotation.text();
            this.externalReference = externalReference;
            this.startIndex = annotation.startIndex();
            this.endIndex = annotation.endIndex();
        }

        public String getText() {
            return text;
        }

        public String getExternalReference() {
            return externalReference;
        }

        public Integer getStartIndex() {
            return startIndex;
        }

        public Integer getEndIndex() {
            return endIndex;
        }

        @Override
        public String toString() {
            return "Annotation [text=" + text +
                ", externalReference=" + externalReference +
                ", startIndex=" + startIndex +
                ", endIndex=" + endIndex +
                "]";
        }
    }

    public static class FileAnnotation extends Annotation {
        public FileAnnotation(final OAnnotation annotation) {
            super(
                annotation,
                Optional.ofNullable(annotation.filePath())
                    .map(OFilePath::fileId)
                    .orElse(null));
        }
    }

    public static class CitationAnnotation extends Annotation {
        private final String quote;

        public CitationAnnotation(final OAnnotation annotation) {
            super(
                annotation,
                Optional.ofNullable(annotation.fileCitation())
                    .map(OFileCitation::fileId)
                    .orElse(null));
            this.quote = annotation.fileCitation().quote();
        }

        public String getQuote() {
            return quote;
        }

        @Override
        public String toString() {
            return "CitationAnnotation [quote=" + quote +
                ", text=" + getText() +
                ", externalReference=" + getExternalReference() +
                ", startIndex=" + getStartIndex() +
                ", endIndex=" + getEndIndex() +
                "]";
        }
    }
}
