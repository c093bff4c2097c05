package fi.valnotia.ai.spring.connector;

import fi.valnotia.ai.spring.ApiResponseException;
import fi.valnotia.ai.spring.config.ApiEndpointParameters;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.util.BodyHandlerWrapper;
import fi.valnotia.ai.spring.util.ConnectorUtils;
import fi.valnotia.ai.spring.util.Json;
import fi.valnotia.basics.spring.http.LoggingHttpClient;
import fi.valnotia.basics.spring.http.LoggingHttpClient.LogParameters;
import fi.valnotia.basics.spring.http.SseSubscriber;
import fi.valnotia.basics.spring.log.MessageLogService;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

/**
 * Sends the requests built by {@link ApiRequestBuilder} through the message-logging HTTP client.
 * Subclasses decide how a request is addressed and signed and how a streamed body is read.
 */
public abstract class AbstractConnector {

    /**
     * Names the connector a provider service uses unless its configuration names another one in
     * connector-class.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface UseDefaultConnector {
        Class<? extends AbstractConnector> value();
    }

    /**
     * Headers with this prefix only steer the editing of the request body; they are not sent.
     */
    private static final String CONTROL_HEADER_PREFIX = "x-mylly-";

    protected static final Logger LOG = LoggerFactory.getLogger(AbstractConnector.class);

    private final LoggingHttpClient httpClient;

    protected AbstractConnector(MessageLogService messageLogService) {
        this.httpClient = new LoggingHttpClient(messageLogService, HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .build());
    }

    public ApiRequestBuilder builder(ApiEndpointParameters endpoint, Optional<Model<?>> model, Optional<Duration> timeout) {
        return new ApiRequestBuilder(this, endpoint, model, timeout);
    }

    /**
     * The request for a plain or a streamed call.
     */
    protected abstract HttpRequest createRequest(ApiRequestBuilder request, boolean streaming);

    /**
     * Reads a successful streamed body and hands its events to the consumer.
     */
    protected abstract HttpResponse.BodyHandler<Void> createStreamingBodyHandler(SseSubscriber.SseEventConsumer consumer);

    /**
     * The overriding address, else the configured one with the builder's path parts.
     */
    protected URI createUri(ApiRequestBuilder request, boolean streaming) {
        return request.overrideUri.orElseGet(() -> request.endpoint.prepareUri(request.pathParts.toArray(String[]::new)));
    }

    /**
     * The configured headers with the builder's own ones on top, control headers included.
     */
    protected Map<String, String> createAllHeaders(ApiRequestBuilder request) {
        Map<String, String> headers = new LinkedHashMap<>(request.endpoint.headers());
        headers.putAll(request.headers);
        return headers;
    }

    /**
     * The headers that go on the wire.
     */
    protected Map<String, String> createHeaders(ApiRequestBuilder request) {
        Map<String, String> headers = createAllHeaders(request);
        headers.keySet().removeIf(k -> k.startsWith(CONTROL_HEADER_PREFIX));
        return headers;
    }

    /**
     * The body edited as the x-mylly-* headers ask, or empty when there is none.
     */
    protected Optional<RequestBody> createBody(ApiRequestBuilder request) {
        return Optional.ofNullable(request.body)
                .map(b -> ConnectorUtils.addHeadersToBody(b, createAllHeaders(request)));
    }

    /**
     * A body makes the default method POST, otherwise GET.
     */
    protected String createMethod(ApiRequestBuilder request) {
        return Optional.ofNullable(request.method).orElse(request.body != null ? "POST" : "GET");
    }

    protected Duration createTimeout(ApiRequestBuilder request) {
        return request.timeout.orElse(request.endpoint.timeout());
    }

    protected <T> HttpResponse<T> send(ApiRequestBuilder request, HttpResponse.BodyHandler<T> bodyHandler, LogParameters<?> logParameters) throws IOException, InterruptedException {
        return httpClient.send(createRequest(request, false), withHeadersConsumer(request, bodyHandler), logParameters);
    }

    /**
     * Returns at once. The consumer gets the events and then exactly one onComplete or onError; an
     * error status becomes an ApiResponseException given to onError.
     */
    protected void sendStreaming(ApiRequestBuilder request, SseSubscriber.SseEventConsumer eventConsumer, LogParameters<?> logParameters) {
        SseSubscriber.SseEventConsumer consumer = new SingleEndConsumer(eventConsumer);
        HttpRequest httpRequest;
        try {
            httpRequest = createRequest(request, true);
        } catch (RuntimeException e) {
            consumer.onError(e);
            return;
        }
        HttpResponse.BodyHandler<Void> bodyHandler = responseInfo -> {
            if (isSuccess(responseInfo.statusCode())) {
                return createStreamingBodyHandler(consumer).apply(responseInfo);
            }
            return HttpResponse.BodySubscribers.mapping(HttpResponse.BodySubscribers.ofString(StandardCharsets.UTF_8), body -> {
                consumer.onError(statusException(httpRequest.uri(), responseInfo.statusCode(), body));
                return null;
            });
        };
        httpClient.sendAsync(httpRequest, withHeadersConsumer(request, bodyHandler), logParameters)
                .whenComplete((response, e) -> {
                    if (e != null) {
                        consumer.onError(e instanceof CompletionException && e.getCause() != null ? e.getCause() : e);
                    }
                });
    }

    private static <T> HttpResponse.BodyHandler<T> withHeadersConsumer(ApiRequestBuilder request, HttpResponse.BodyHandler<T> bodyHandler) {
        if (request.responseHeadersConsumer == null) {
            return bodyHandler;
        }
        return BodyHandlerWrapper.wrapBodyHandler(bodyHandler, info -> request.responseHeadersConsumer.accept(info.headers()));
    }

    protected static boolean isSuccess(int statusCode) {
        return statusCode >= 200 && statusCode < 300;
    }

    protected static ApiResponseException statusException(URI uri, int statusCode, String body) {
        return new ApiResponseException("Request to %s failed. HTTP status %d. Response:\n%s", uri, statusCode, body);
    }

    /**
     * Passes on the events and only the first of onComplete and onError, as a failed stream is
     * reported both by its body and by the exchange.
     */
    private static class SingleEndConsumer implements SseSubscriber.SseEventConsumer {

        private final SseSubscriber.SseEventConsumer consumer;
        private final AtomicBoolean ended = new AtomicBoolean(false);

        SingleEndConsumer(SseSubscriber.SseEventConsumer consumer) {
            this.consumer = consumer;
        }

        @Override
        public void onEvent(SseSubscriber.SseEvent event) {
            if (!ended.get()) {
                consumer.onEvent(event);
            }
        }

        @Override
        public void onError(Throwable throwable) {
            if (!ended.getAndSet(true)) {
                consumer.onError(throwable);
            }
        }

        @Override
        public void onComplete() {
            if (!ended.getAndSet(true)) {
                consumer.onComplete();
            }
        }
    }

    /**
     * One call to a configured endpoint. The builder can be sent more than once; newBuilder starts
     * a fresh call to the same endpoint.
     */
    public static class ApiRequestBuilder {

        private final AbstractConnector connector;
        private final ApiEndpointParameters endpoint;
        private final Optional<Model<?>> model;
        private Optional<Duration> timeout;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private List<String> pathParts = List.of();
        private Optional<URI> overrideUri = Optional.empty();
        private String method;
        private RequestBody body;
        private Consumer<HttpHeaders> responseHeadersConsumer;

        protected ApiRequestBuilder(AbstractConnector connector, ApiEndpointParameters endpoint, Optional<Model<?>> model, Optional<Duration> timeout) {
            this.connector = connector;
            this.endpoint = endpoint;
            this.model = model;
            this.timeout = timeout;
        }

        public ApiRequestBuilder newBuilder() {
            return new ApiRequestBuilder(connector, endpoint, model, timeout);
        }

        public ApiRequestBuilder body(String body) {
            return body(body.getBytes(StandardCharsets.UTF_8));
        }

        public ApiRequestBuilder body(byte[] body) {
            this.body = RequestBody.of(body);
            return this;
        }

        public ApiRequestBuilder body(InputStream body) {
            this.body = RequestBody.of(body);
            return this;
        }

        /**
         * Replaces the timeout of the prompt or the configuration.
         */
        public ApiRequestBuilder timeout(Duration timeout) {
            this.timeout = Optional.of(timeout);
            return this;
        }

        public ApiRequestBuilder addHeader(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public ApiRequestBuilder contentType(String contentType) {
            return addHeader("Content-Type", contentType);
        }

        /**
         * Path segments appended to the configured address.
         */
        public ApiRequestBuilder prepareUri(String... parts) {
            this.pathParts = Arrays.asList(parts);
            return this;
        }

        /**
         * Sends to this address instead of the configured one.
         */
        public ApiRequestBuilder overrideUri(URI uri) {
            this.overrideUri = Optional.of(uri);
            return this;
        }

        public ApiRequestBuilder method(HttpMethod method) {
            return method(method.name());
        }

        public ApiRequestBuilder method(String method) {
            this.method = method;
            return this;
        }

        /**
         * Gets the response headers of each call, also of a failed one.
         */
        public ApiRequestBuilder responseHeadersConsumer(Consumer<HttpHeaders> responseHeadersConsumer) {
            this.responseHeadersConsumer = responseHeadersConsumer;
            return this;
        }

        /**
         * The body parsed as JSON into the class. An error status throws ApiResponseException.
         */
        public <T> T send(LogParameters<T> logParameters, Class<T> responseClass) {
            return Json.JSON_MAPPER.readValue(sendForBody(logParameters), responseClass);
        }

        /**
         * The body as text. An error status throws ApiResponseException.
         */
        public String send(LogParameters<String> logParameters) {
            return sendForBody(logParameters);
        }

        /**
         * The response as it came, whatever its status.
         */
        public <T> HttpResponse<T> sendRaw(LogParameters<?> logParameters, HttpResponse.BodyHandler<T> bodyHandler) throws IOException, InterruptedException {
            return connector.send(this, bodyHandler, logParameters);
        }

        public void sendStreaming(SseSubscriber.SseEventConsumer consumer, LogParameters<?> logParameters) {
            connector.sendStreaming(this, consumer, logParameters);
        }

        private String sendForBody(LogParameters<?> logParameters) {
            try {
                HttpResponse<String> response = sendRaw(logParameters, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                if (!isSuccess(response.statusCode())) {
                    throw statusException(response.uri(), response.statusCode(), response.body());
                }
                return response.body();
            } catch (IOException e) {
                throw new ApiResponseException(e, "Request to %s failed", connector.createUri(this, false));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new ApiResponseException(e, "Interrupted while waiting for %s", connector.createUri(this, false));
            }
        }

        protected ApiEndpointParameters getEndpoint() {
            return endpoint;
        }

        protected Optional<Model<?>> getModel() {
            return model;
        }

        protected List<String> getPathParts() {
            return pathParts;
        }

        protected Optional<URI> getOverrideUri() {
            return overrideUri;
        }
    }

}
