/*
 * Sends Bedrock model calls. The address is the configured endpoint plus the model id and an
 * invoke suffix, and the request is built by AwsSignedRequest rather than directly. Streamed
 * responses are read as an Amazon event stream, and each chunk payload is unwrapped from base64
 * before it reaches the caller's consumer. Headers, body, method and timeout otherwise come from
 * the AbstractConnector helpers.
 */
package fi.valnotia.ai.spring.connector;

import fi.valnotia.ai.spring.ApiResponseException;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.util.AmazonEventstreamSubscriber;
import fi.valnotia.ai.spring.util.AwsSignedRequest;
import fi.valnotia.ai.spring.util.Json;
import fi.valnotia.basics.spring.http.SseSubscriber;
import fi.valnotia.basics.spring.log.MessageLogService;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;

/**
 * Amazon Bedrock: requests are signed with AWS Signature V4 (region and credentials from the
 * default AWS providers) and go to {@code <address>/model/<model id>/invoke}, streamed to
 * {@code .../invoke-with-response-stream}, whose binary event stream is read into events.
 */
@Component
public class BedrockConnector extends AbstractConnector {

    private static final String SERVICE_NAME = "bedrock";

    public BedrockConnector(MessageLogService messageLogService) {
        super(messageLogService);
    }

    @Override
    protected URI createUri(ApiRequestBuilder request, boolean streaming) {
        // An override address is used as given with no model suffix, so a call with overrideUri
        // needs no model.
        if (request.getOverrideUri().isPresent()) {
            return super.createUri(request, streaming);
        }
        // The model name becomes the path segment. Without a model no address can be built, and
        // the ApiResponseException reaches the caller directly, or onError when streaming.
        String modelId = request.getModel()
                .map(Model::name)
                .orElseThrow(() -> new ApiResponseException("A Bedrock request needs a model"));
        // The builder's path parts come first. For example, prepareUri("x") with model m gives
        // <address>/x/model/m/invoke, or /invoke-with-response-stream when streaming.
        List<String> parts = new ArrayList<>(request.getPathParts());
        parts.add("model");
        parts.add(modelId);
        parts.add(streaming ? "invoke-with-response-stream" : "invoke");
        return request.getEndpoint().prepareUri(parts.toArray(String[]::new));
    }

    @Override
    protected HttpRequest createRequest(ApiRequestBuilder request, boolean streaming) {
        // The headers passed are the wire ones, without the x-mylly- control headers.
        AwsSignedRequest.Builder builder = AwsSignedRequest.builder(SERVICE_NAME, createUri(request, streaming))
                .headers(createHeaders(request))
                .timeout(createTimeout(request));
        // The body is handed over as a supplier together with its length. With no body none is
        // set, and createMethod falls back to GET.
        createBody(request).ifPresent(body -> builder.body(body.bodySupplier()).contentLength(body.contentLength()));
        return builder.method(createMethod(request)).build();
    }

    @Override
    protected HttpResponse.BodyHandler<Void> createStreamingBodyHandler(SseSubscriber.SseEventConsumer consumer) {
        // ChunkDecoder sits between the event-stream reader and the consumer, which
        // AbstractConnector has already wrapped in SingleEndConsumer.
        return AmazonEventstreamSubscriber.createBodyHandler(new ChunkDecoder(consumer));
    }

    /**
     * A chunk event {"chunk": {"bytes": "<base64>"}} carries the model's JSON in base64; the
     * consumer gets that JSON. Other events pass unchanged.
     */
    private record ChunkDecoder(SseSubscriber.SseEventConsumer consumer) implements SseSubscriber.SseEventConsumer {

        @Override
        public void onEvent(SseSubscriber.SseEvent event) {
            try {
                // path() yields a missing node rather than null, so an event without chunk.bytes
                // just fails isString and is passed on unchanged below.
                JsonNode bytes = Json.JSON_MAPPER.readTree(event.data()).path("chunk").path("bytes");
                if (bytes.isString()) {
                    // The decoded text becomes a new event that carries only this data and an
                    // empty map; the other fields of the original event are dropped.
                    String data = new String(Base64.getDecoder().decode(bytes.stringValue()), StandardCharsets.UTF_8);
                    consumer.onEvent(new SseSubscriber.SseEvent(null, null, data, null, new LinkedHashMap<>()));
                    return;
                }
            } catch (JacksonException | IllegalArgumentException e) {
                // Unparsable JSON or bad base64 only logs a warning. The raw event still goes to
                // the consumer below, so one bad chunk does not end the stream.
                LOG.warn("Bad Bedrock chunk: {}", event.data(), e);
            }
            consumer.onEvent(event);
        }

        @Override
        public void onError(Throwable throwable) {
            // Errors and completion pass straight through. The SingleEndConsumer upstream lets
            // only the first of them reach the caller.
            consumer.onError(throwable);
        }

        @Override
        public void onComplete() {
            consumer.onComplete();
        }
    }
}
