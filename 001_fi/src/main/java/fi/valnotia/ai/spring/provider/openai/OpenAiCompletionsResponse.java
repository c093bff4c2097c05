/*
 * Collects the streamed chunks of one completion and exposes the final assistant message or
 * function call to callers, who block until the value is settled. The synchronized stream
 * callbacks addResult, handleError and handleStreamEnd store chunks, notify subscribers and
 * release write locks taken at construction. The getters wait on the matching read locks. The
 * first chunk with choices decides whether the reply is a function call. A text message is
 * assembled only at stream end, as are function-call arguments. A stored failure makes the getters
 * throw ApiResponseException.
 */
package fi.valnotia.ai.spring.provider.openai;

import fi.valnotia.ai.spring.ApiResponseException;
import fi.valnotia.ai.spring.completion.CompletionResponse;
import fi.valnotia.ai.spring.completion.FunctionCall;
import fi.valnotia.ai.spring.completion.function.FunctionResponseException;
import fi.valnotia.ai.spring.completion.function.FunctionSpec;
import fi.valnotia.ai.spring.completion.prompt.Message;
import fi.valnotia.ai.spring.completion.prompt.Prompt;
import fi.valnotia.ai.spring.provider.openai.response.completions.OChoice;
import fi.valnotia.ai.spring.provider.openai.response.completions.OCompletionsResult;
import fi.valnotia.ai.spring.provider.openai.response.completions.ODelta;
import fi.valnotia.ai.spring.provider.openai.response.completions.OFunctionCall;
import fi.valnotia.ai.spring.util.TokenUtils;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.StampedLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("OptionalUsedAsFieldOrParameterType")
public class OpenAiCompletionsResponse extends CompletionResponse {
    private static final Logger LOG = LoggerFactory.getLogger(OpenAiCompletionsResponse.class);

    /**
     * Every received chunk, in arrival order. It is a concurrent deque because getFinishReason
     * reads its last element from unsynchronized methods such as getResultState.
     */
    private final Deque<OCompletionsResult> results = new ConcurrentLinkedDeque<>();
    /**
     * Read and changed only inside synchronized methods.
     */
    private List<CompletionsContentSubscriber> subscribers = new ArrayList<>();

    /**
     * null means not yet decided. It is set once, either to empty (function call or error) or to
     * the assembled message, and the content write lock is released at that same moment.
     */
    private Optional<Message> content;
    private final ReadWriteLock contentLock = new StampedLock().asReadWriteLock();

    private final ReadWriteLock functionCallLock = new StampedLock().asReadWriteLock();
    private Optional<OpenAiFunctionCall> functionCall;

    private volatile Throwable responseException; // The exception that caused this request to fail unexpectedly, if any

    /**
     * Both write locks are taken here, so getMessage and getFunctionCall block until a stream
     * callback releases them. StampedLock's lock views have no owning thread, which lets a
     * different thread release them.
     */
    public OpenAiCompletionsResponse(Prompt prompt) {
        super(prompt);

        contentLock.writeLock().lock();
        functionCallLock.writeLock().lock();
    }

    /**
     * Chunks without choices are stored but otherwise ignored. Only the first chunk with choices
     * sets functionCall. At that point only the function name is known; the arguments are joined
     * at stream end.
     */
    synchronized void addResult(OCompletionsResult result) {
        this.results.add(result);

        if (!result.choices().isEmpty()) {
            if (this.functionCall == null) {
                this.functionCall = getFunctionCall(result)
                    .map(OFunctionCall::name)
                    .map(OpenAiFunctionCall::new);
                // The lock is released whether or not a function call was found, so
                // getFunctionCall stops blocking after the first chunk with choices.
                this.functionCallLock.writeLock().unlock();

                if (this.functionCall.isPresent()) {
                    // Prevent further message reading attempts
                    this.content = Optional.empty();
                    this.contentLock.writeLock().unlock();
                }
            }

            // Content is forwarded chunk by chunk. A subscriber that throws is logged, and the
            // other subscribers and the stream carry on.
            Optional<String> content = getContent(result);
            for (CompletionsContentSubscriber subscriber : subscribers) {
                try {
                    content.ifPresent(subscriber::onContent);
                } catch (RuntimeException e) {
                    LOG.error("Subscriber failed handling content update", e);
                }
            }
        }
    }

    /**
     * Only values still undecided are set to empty, and their locks are released so that blocked
     * readers wake up. They then see the stored exception.
     */
    synchronized void handleError(Throwable throwable) {
        this.responseException = throwable;

        if (this.content == null) {
            this.content = Optional.empty();
            tryUnlock(this.contentLock.writeLock());
        }
        if (this.functionCall == null) {
            this.functionCall = Optional.empty();
            tryUnlock(this.functionCallLock.writeLock());
        }
        else if (this.functionCall.isPresent() && this.functionCall.get().argumentData == null) {
            tryUnlock(this.functionCall.get().resultLock.writeLock());
        }

        for (CompletionsContentSubscriber subscriber : subscribers) {
            try {
                subscriber.onError(throwable);
            } catch (RuntimeException e) {
                LOG.error("Subscriber failed handling stream error ({})", throwable.toString(), e);
            }
        }
    }

    /**
     * The last chunk must carry a finish reason, or the stream is treated as failed. Argument
     * fragments from all chunks are joined in order; for example, {"a": and 1} become {"a":1}.
     */
    synchronized void handleStreamEnd() {
        String finishReason = this.getFinishReason().orElse(null);
        if (finishReason == null) {
            this.handleError(new IllegalStateException("Stream ended without finish reason"));
            return;
        }

        this.functionCall.ifPresent(fc -> fc.setArgumentData(results.stream()
            .map(OpenAiCompletionsResponse::getFunctionCall)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .map(OFunctionCall::arguments)
            .filter(Objects::nonNull)
            .collect(Collectors.joining())));

        // content is still null only when no function call was detected. In that case the message
        // is every chunk's content joined in arrival order.
        if (this.content == null) {
            this.content = Optional.of(Message.assistant(results.stream()
                .map(OpenAiCompletionsResponse::getContent)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.joining())));
            this.contentLock.writeLock().unlock();
        }

        for (CompletionsContentSubscriber subscriber : subscribers) {
            try {
                subscriber.onComplete(finishReason);
            } catch (RuntimeException e) {
                LOG.error("Subscriber failed handling stream completion", e);
            }
        }
    }

    private static Optional<OFunctionCall> getFunctionCall(OCompletionsResult result) {
        return result.choices().stream()
            .map(OChoice::delta)
            .map(ODelta::functionCall)
            .filter(Objects::nonNull)
            .findFirst();
    }

    /**
     * Joins the content of all choices in one chunk. An empty join gives an empty Optional, so
     * subscribers never receive empty strings.
     */
    private static Optional<String> getContent(OCompletionsResult result) {
        return Optional.of(result.choices().stream()
            .map(OChoice::delta)
            .map(ODelta::content)
            .filter(Objects::nonNull)
            .collect(Collectors.joining())).filter(st -> !st.isEmpty());
    }

    /**
     * A late subscriber first has every stored chunk's content replayed, then the error or the
     * finish reason if either is known. Being synchronized, no chunk can arrive between
     * registration and replay.
     */
    @Override
    public synchronized void addSubscriber(CompletionsContentSubscriber subscriber) {
        subscribers.add(subscriber);
        for (OCompletionsResult result : this.results) {
            getContent(result).ifPresent(subscriber::onContent);
        }
        if (this.responseException != null) {
            subscriber.onError(this.responseException);
        }
        else {
            getFinishReason().ifPresent(subscriber::onComplete);
        }
    }

    /**
     * The getters block until the message and arguments are settled and turn a stored failure into
     * "error". Otherwise the state is the last chunk's finish reason, or "error" if there is none.
     */
    @Override
    public String getResultState() {
        try {
            getMessage();
            getFunctionCall().ifPresent(FunctionCall::getArgumentData);
        } catch (RuntimeException e) {
            return "error";
        }
        return getFinishReason().orElse("error");
    }

    /**
     * Plain text counts as a success only when it finished with "stop". A function call counts
     * when it finished with "stop" or "function_call".
     */
    @Override
    public boolean isSuccess() {
        String resultState = getResultState();
        if (this.content.isPresent() && "stop".equals(resultState)) {
            return true;
        }
        if (this.functionCall.isPresent() && ("stop".equals(resultState) || "function_call".equals(resultState))) {
            return true;
        }
        return false;
    }

    /**
     * Only the last chunk is inspected. The result is empty when no chunk has arrived or that
     * chunk has no finish reason.
     */
    private Optional<String> getFinishReason() {
        return Optional.ofNullable(this.results.peekLast())
            .flatMap(OpenAiCompletionsResponse::getFinishReason);
    }

    private static Optional<String> getFinishReason(OCompletionsResult result) {
        return result.choices().stream()
            .map(OChoice::finishReason)
            .filter(Objects::nonNull)
            .findFirst();
    }

    /**
     * Blocks until the content is settled. The failure check runs under the read lock, so an error
     * recorded before the lock was released is always seen.
     */
    @Override
    public Optional<Message> getMessage() {
        this.contentLock.readLock().lock();
        try {
            if (this.responseException != null) {
                throw new ApiResponseException(this.responseException, "Reading message failed unexpectedly");
            }
            return this.content;
        } finally {
            contentLock.readLock().unlock();
        }
    }

    @Override
    public Optional<OpenAiFunctionCall> getFunctionCall() {
        this.functionCallLock.readLock().lock();
        try {
            return this.functionCall;
        } finally {
            this.functionCallLock.readLock().unlock();
        }
    }

    /**
     * Releasing a StampedLock write view that is not held throws, so a failed release is logged
     * instead of propagating.
     */
    private static void tryUnlock(Lock lock) {
        try {
            lock.unlock();
        } catch (RuntimeException e) {
            LOG.warn("Could not unlock lock", e);
        }
    }

    /**
     * An inner class because it reads the outer response's prompt model and stored failure. Its
     * result lock is held from construction until setArgumentData releases it.
     */
    public class OpenAiFunctionCall implements FunctionCall {
        private final ReadWriteLock resultLock = new StampedLock().asReadWriteLock();

        private final String functionName;

        private volatile String argumentData;
        private volatile int tokenCount;

        public OpenAiFunctionCall(String functionName) {
            this.functionName = functionName;
            this.resultLock.writeLock().lock();
        }

        @Override
        public String getFunctionName() {
            return this.functionName;
        }

        /**
         * The token count is the sum of the tokens in the function name and in the arguments,
         * counted for the prompt's model.
         */
        private void setArgumentData(String argumentData) {
            if (this.argumentData != null) {
                throw new IllegalStateException("Do not set argument data twice!");
            }
            this.argumentData = argumentData;
            this.tokenCount = TokenUtils.calculateTokens(functionName, OpenAiCompletionsResponse.this.getPrompt().model())
                + TokenUtils.calculateTokens(argumentData, OpenAiCompletionsResponse.this.getPrompt().model());

            this.resultLock.writeLock().unlock();
        }

        /**
         * A spec for a different function name is rejected before parsing. getArgumentData blocks
         * until the arguments are available.
         */
        @Override
        public <T> T toResult(FunctionSpec<T> spec) {
            if (!spec.getFunctionName().equals(getFunctionName())) {
                throw new FunctionResponseException("Expected function %s, got %s", spec.getFunctionName(), getFunctionName());
            }
            return spec.parse(getArgumentData());
        }

        @Override
        public String getArgumentData() {
            this.resultLock.readLock().lock();
            try {
                if (OpenAiCompletionsResponse.this.responseException != null) {
                    throw new ApiResponseException(OpenAiCompletionsResponse.this.responseException, "Function call failed unexpectedly");
                }
                return this.argumentData;
            } finally {
                this.resultLock.readLock().unlock();
            }
        }

        @Override
        public int getTokenCount() {
            this.resultLock.readLock().lock();
            try {
                if (OpenAiCompletionsResponse.this.responseException != null) {
                    throw new ApiResponseException(OpenAiCompletionsResponse.this.responseException, "Function call failed unexpectedly");
                }
                return this.tokenCount;
            } finally {
                this.resultLock.readLock().unlock();
            }
        }
    }

}
