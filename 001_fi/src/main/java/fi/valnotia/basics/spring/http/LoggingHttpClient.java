/*
 * Wraps another HttpClient and logs its exchanges. Each send first reads the context's log policy.
 * When nothing is logged, the call goes straight to the wrapped client. Otherwise startExchange
 * creates the log and an Exchange that swaps in a capturing body publisher and wraps the response
 * body handler; that handler records the status and either stores at once or wraps the subscriber
 * so the body is copied and stored when it ends. A synchronous exception or a failed future also
 * stores, with no response body, and Exchange's stored flag lets only the first of these paths
 * write.
 */
package fi.valnotia.basics.spring.http;

import fi.valnotia.basics.spring.log.LogPolicy.Policy;
import fi.valnotia.basics.spring.log.MessageLogService;
import fi.valnotia.basics.spring.log.entity.MessageLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.ProxySelector;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandler;
import java.net.http.HttpResponse.BodySubscriber;
import java.net.http.HttpResponse.PushPromiseHandler;
import java.net.http.HttpResponse.ResponseInfo;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.Flow;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * An HttpClient that stores each exchange as a message log, following the current context's
 * {@link HttpInterceptor#CONTEXT_LOG_POLICY}, and otherwise leaves the work to the client it wraps.
 * The log is stored once the response body has been received (or the exchange failed); when the
 * policy keeps no response body, as soon as the response headers arrive.
 */
public class LoggingHttpClient extends HttpClient {

    /**
     * Message type for the standard HttpClient overloads, which take no LogParameters, and for a
     * null LogParameters.
     */
    public static final String DEFAULT_MESSAGE_TYPE = "HttpRequest";

    private final MessageLogService messageLogService;
    private final HttpClient delegate;

    public LoggingHttpClient(MessageLogService messageLogService, HttpClient delegate) {
        this.messageLogService = messageLogService;
        this.delegate = delegate;
    }

    /**
     * What to log with an exchange: its message type and metadata.
     */
    public static class LogParameters<T> {

        private final String messageType;
        /**
         * Insertion-ordered, so metadata reaches createLog in the order it was added. A repeated
         * key keeps its first position but takes the last value.
         */
        private final Map<String, String> metadata = new LinkedHashMap<>();

        public LogParameters(String messageType) {
            this.messageType = messageType;
        }

        public LogParameters<T> addMetadata(String key, String value) {
            metadata.put(key, value);
            return this;
        }

        public String getMessageType() {
            return messageType;
        }

        public Map<String, String> getMetadata() {
            return metadata;
        }
    }

    @Override
    public <T> HttpResponse<T> send(HttpRequest request, BodyHandler<T> responseBodyHandler) throws IOException, InterruptedException {
        return send(request, responseBodyHandler, new LogParameters<>(DEFAULT_MESSAGE_TYPE));
    }

    @Override
    public <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest request, BodyHandler<T> responseBodyHandler) {
        return sendAsync(request, responseBodyHandler, new LogParameters<>(DEFAULT_MESSAGE_TYPE));
    }

    @Override
    public <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest request, BodyHandler<T> responseBodyHandler,
            PushPromiseHandler<T> pushPromiseHandler) {
        // Only the main exchange is logged; pushed responses go to the caller's push handler
        // unwrapped.
        Exchange exchange = startExchange(request, new LogParameters<>(DEFAULT_MESSAGE_TYPE));
        if (exchange == null) {
            return delegate.sendAsync(request, responseBodyHandler, pushPromiseHandler);
        }
        return exchange.whenFailed(delegate.sendAsync(exchange.request(), exchange.wrap(responseBodyHandler), pushPromiseHandler));
    }

    public <T> HttpResponse<T> send(HttpRequest request, BodyHandler<T> responseBodyHandler, LogParameters<?> logParameters)
            throws IOException, InterruptedException {
        Exchange exchange = startExchange(request, logParameters);
        if (exchange == null) {
            return delegate.send(request, responseBodyHandler);
        }
        try {
            // The delegate gets the rebuilt request, so the capturing publisher sees the body as
            // it is actually sent.
            return delegate.send(exchange.request(), exchange.wrap(responseBodyHandler));
        } catch (IOException | InterruptedException | RuntimeException e) {
            // Stores with no response body, then rethrows. If the body subscriber already stored
            // on its onError with the bytes received, the stored flag makes this call do nothing.
            exchange.store(null);
            throw e;
        }
    }

    public <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest request, BodyHandler<T> responseBodyHandler,
            LogParameters<?> logParameters) {
        Exchange exchange = startExchange(request, logParameters);
        if (exchange == null) {
            return delegate.sendAsync(request, responseBodyHandler);
        }
        // Success paths store from the body handler, so whenFailed only needs to cover exceptional
        // completion.
        return exchange.whenFailed(delegate.sendAsync(exchange.request(), exchange.wrap(responseBodyHandler)));
    }

    /**
     * Reads the policy, metadata and message chain on the calling thread; null when nothing is
     * to be logged.
     */
    private Exchange startExchange(HttpRequest request, LogParameters<?> logParameters) {
        // The policy is fixed into the Exchange here, so later handler callbacks on client threads
        // use the policy as it stood at send time.
        Policy policy = HttpInterceptor.currentPolicy();
        if (!policy.isLogged()) {
            return null;
        }
        // A null LogParameters passed to the public overloads falls back to the default type with
        // empty metadata.
        LogParameters<?> parameters = logParameters != null ? logParameters : new LogParameters<>(DEFAULT_MESSAGE_TYPE);
        MessageLog log = messageLogService.createLog(parameters.getMessageType(), parameters.getMetadata(),
                OffsetDateTime.now(), request.uri().toString(), request.uri().getHost());
        return new Exchange(request, policy, log);
    }

    /**
     * One logged exchange: captures the bodies the policy keeps and stores the log once.
     */
    private class Exchange {

        private final HttpRequest request;
        private final Policy policy;
        private final MessageLog log;
        private final ByteArrayOutputStream requestBody;
        private final AtomicBoolean stored = new AtomicBoolean();
        /**
         * Boxed and volatile: it stays null until response headers arrive, so a failure before
         * that stores a null status. It is set on a client thread and read by whichever thread
         * stores.
         */
        private volatile Integer statusCode;

        Exchange(HttpRequest request, Policy policy, MessageLog log) {
            this.policy = policy;
            this.log = log;
            // When the policy skips request bodies or the request has no publisher, the request is
            // used unchanged and requestBody stays null, so the log gets null rather than an empty
            // array.
            if (policy.logsRequestBody() && request.bodyPublisher().isPresent()) {
                this.requestBody = new ByteArrayOutputStream();
                // The filter keeps every header of the original; only the body publisher changes,
                // and the method stays the same.
                this.request = HttpRequest.newBuilder(request, (_, _) -> true)
                        .method(request.method(), new CapturingBodyPublisher(request.bodyPublisher().get(), requestBody))
                        .build();
            } else {
                this.requestBody = null;
                this.request = request;
            }
        }

        HttpRequest request() {
            return request;
        }

        <T> BodyHandler<T> wrap(BodyHandler<T> handler) {
            return (ResponseInfo info) -> {
                // Recorded before the caller's handler runs, so a failure inside that handler
                // still stores the status.
                statusCode = info.statusCode();
                BodySubscriber<T> subscriber = handler.apply(info);
                if (!policy.logsResponseBody()) {
                    store(null);
                    return subscriber;
                }
                // Only this path copies the response body; the subscriber returned above is the
                // caller's own.
                return new CapturingBodySubscriber<>(subscriber, this);
            };
        }

        <T> CompletableFuture<HttpResponse<T>> whenFailed(CompletableFuture<HttpResponse<T>> future) {
            future.whenComplete((_, error) -> {
                if (error != null) {
                    store(null);
                }
            });
            return future;
        }

        void store(byte[] responseBody) {
            // compareAndSet lets only the first call store. For example, the whenFailed callback
            // that follows an onError that already stored does nothing.
            if (stored.compareAndSet(false, true)) {
                // The request bytes are read at store time, so after a resend they hold the last
                // attempt.
                messageLogService.store(log, statusCode, requestBody != null ? requestBody.toByteArray() : null, responseBody);
            }
        }
    }

    /**
     * Passes the request body on and keeps a copy of the bytes sent.
     */
    private static class CapturingBodyPublisher implements HttpRequest.BodyPublisher {

        private final HttpRequest.BodyPublisher source;
        private final ByteArrayOutputStream captured;

        CapturingBodyPublisher(HttpRequest.BodyPublisher source, ByteArrayOutputStream captured) {
            this.source = source;
            this.captured = captured;
        }

        @Override
        public long contentLength() {
            // Copying does not change the bytes sent, so the source's length still holds.
            return source.contentLength();
        }

        @Override
        public void subscribe(Flow.Subscriber<? super ByteBuffer> subscriber) {
            // A resent request (e.g. after a redirect) is captured again from the start.
            captured.reset();
            source.subscribe(new Flow.Subscriber<ByteBuffer>() {

                @Override
                public void onSubscribe(Flow.Subscription subscription) {
                    subscriber.onSubscribe(subscription);
                }

                @Override
                public void onNext(ByteBuffer item) {
                    // The copy happens before the buffer is passed on, while its bytes are still
                    // unread.
                    copy(item, captured);
                    subscriber.onNext(item);
                }

                @Override
                public void onError(Throwable throwable) {
                    subscriber.onError(throwable);
                }

                @Override
                public void onComplete() {
                    subscriber.onComplete();
                }
            });
        }
    }

    /**
     * Passes the response body on to the caller's subscriber, keeps a copy of the bytes and stores
     * the log when the body ends.
     */
    private static class CapturingBodySubscriber<T> implements BodySubscriber<T> {

        private final BodySubscriber<T> downstream;
        private final Exchange exchange;
        private final ByteArrayOutputStream captured = new ByteArrayOutputStream();

        CapturingBodySubscriber(BodySubscriber<T> downstream, Exchange exchange) {
            this.downstream = downstream;
            this.exchange = exchange;
        }

        @Override
        public CompletionStage<T> getBody() {
            return downstream.getBody();
        }

        @Override
        public void onSubscribe(Flow.Subscription subscription) {
            downstream.onSubscribe(subscription);
        }

        @Override
        public void onNext(List<ByteBuffer> items) {
            // Copied before forwarding, since the downstream subscriber may consume the buffers'
            // remaining bytes.
            items.forEach(item -> copy(item, captured));
            downstream.onNext(items);
        }

        @Override
        public void onError(Throwable throwable) {
            // A failed body is stored with the bytes received so far, before the error reaches the
            // caller.
            exchange.store(captured.toByteArray());
            downstream.onError(throwable);
        }

        @Override
        public void onComplete() {
            // Stored before the caller sees the end of the body.
            exchange.store(captured.toByteArray());
            downstream.onComplete();
        }
    }

    private static void copy(ByteBuffer item, ByteArrayOutputStream target) {
        // The duplicate shares the bytes but has its own position and limit, so reading it leaves
        // item's position for the consumer. Only position to limit is copied; a 100-byte buffer at
        // position 40 gives 60 bytes.
        ByteBuffer view = item.duplicate();
        byte[] bytes = new byte[view.remaining()];
        view.get(bytes);
        target.write(bytes, 0, bytes.length);
    }

    // ----- Delegated

    @Override
    public Optional<CookieHandler> cookieHandler() {
        // Configuration and lifecycle calls all go to the wrapped client, so shutting this client
        // down shuts the delegate down.
        return delegate.cookieHandler();
    }

    @Override
    public Optional<Duration> connectTimeout() {
        return delegate.connectTimeout();
    }

    @Override
    public Redirect followRedirects() {
        return delegate.followRedirects();
    }

    @Override
    public Optional<ProxySelector> proxy() {
        return delegate.proxy();
    }

    @Override
    public SSLContext sslContext() {
        return delegate.sslContext();
    }

    @Override
    public SSLParameters sslParameters() {
        return delegate.sslParameters();
    }

    @Override
    public Optional<Authenticator> authenticator() {
        return delegate.authenticator();
    }

    @Override
    public Version version() {
        return delegate.version();
    }

    @Override
    public Optional<Executor> executor() {
        return delegate.executor();
    }

    @Override
    public WebSocket.Builder newWebSocketBuilder() {
        return delegate.newWebSocketBuilder();
    }

    @Override
    public void shutdown() {
        delegate.shutdown();
    }

    @Override
    public boolean awaitTermination(Duration duration) throws InterruptedException {
        return delegate.awaitTermination(duration);
    }

    @Override
    public boolean isTerminated() {
        return delegate.isTerminated();
    }

    @Override
    public void shutdownNow() {
        delegate.shutdownNow();
    }

    @Override
    public void close() {
        delegate.close();
    }
}
