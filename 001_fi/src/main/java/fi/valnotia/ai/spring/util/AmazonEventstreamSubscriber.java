/*
 * Adapts an HTTP response body in the AWS binary event-stream format into SSE-style events for an
 * SseEventConsumer. Incoming byte buffers are fed into a stateful decoder. Each complete JSON
 * frame is wrapped as a one-field JSON object keyed by its event or exception type and published
 * as a synthetic event. Errors and completion are forwarded straight to the consumer.
 * createBodyHandler is the way to plug this into java.net.http.
 */
package fi.valnotia.ai.spring.util;

import fi.valnotia.basics.spring.http.SseSubscriber;
import fi.valnotia.utils.string.StringUtils;

import java.io.StringWriter;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Flow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.eventstream.HeaderValue;
import software.amazon.eventstream.Message;
import software.amazon.eventstream.MessageDecoder;

import tools.jackson.core.JsonGenerator;

/**
 * Bodyhandler for Amazon style binary eventstream stuff.
 * Only supports JSON payloads
 */
public class AmazonEventstreamSubscriber implements Flow.Subscriber<List<ByteBuffer>> {

    private static final Logger LOG = LoggerFactory.getLogger(AmazonEventstreamSubscriber.class);

    /**
     * The decoder persists across onNext calls, so a frame split over several buffers is emitted
     * once its last bytes arrive.
     */
    private final MessageDecoder decoder = new MessageDecoder();
    private final SseSubscriber.SseEventConsumer consumer;

    protected AmazonEventstreamSubscriber(SseSubscriber.SseEventConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void onSubscribe(Flow.Subscription subscription) {
        // Requests unlimited data, so chunks are pushed as fast as they arrive and there is no
        // backpressure.
        subscription.request(Long.MAX_VALUE);
    }

    @Override
    public void onNext(List<ByteBuffer> data) {

        data.forEach(decoder::feed);

        List<Message> messages = decoder.getDecodedMessages();
        for (Message msg : messages) {

            // Assert content type
            String contentType = msg.getHeaders()
                    .getOrDefault(":content-type", HeaderValue.fromString("application/octet-stream"))
                    .getString();
            // A frame without a content-type header defaults to octet-stream and is skipped. The
            // contains check accepts any type mentioning json, such as "application/json".
            if (!contentType.contains("json")) {
                LOG.warn("Unsupported amazon event stream content-type: '{}'", contentType);
                continue;
            }

            // Assert event type
            String eventType = msg.getHeaders()
                    .getOrDefault(":event-type", HeaderValue.fromString(""))
                    .getString();
            // Exception frames carry an exception type instead of an event type, and are published
            // under that name.
            if (StringUtils.isNullOrEmpty(eventType)) {
                // Exception frames carry an exception type instead, publish them under that name
                eventType = msg.getHeaders()
                        .getOrDefault(":exception-type", HeaderValue.fromString(""))
                        .getString();
            }
            // Frames with neither an event type nor an exception type are dropped after a warning.
            if (StringUtils.isNullOrEmpty(eventType)) {
                LOG.warn("Missing amazon event stream event-type");
                continue;
            }

            String contents = new String(msg.getPayload(), StandardCharsets.UTF_8);

            StringWriter writer = new StringWriter();

            // writeRawValue inserts the payload without parsing it. For example, event "chunk"
            // with payload {"a":1} becomes an object whose single field "chunk" holds that raw
            // payload.
            try (JsonGenerator json = Json.JSON_MAPPER.writerWithDefaultPrettyPrinter().createGenerator(writer)) {
                json.writeStartObject();
                json.writeName(eventType);
                json.writeRawValue(contents);
                json.writeEndObject();
            }

            publishEvent(writer.toString());

        }


    }

    @Override
    public void onError(Throwable throwable) {
        consumer.onError(throwable);
    }

    @Override
    public void onComplete() {
        consumer.onComplete();
    }

    private void publishEvent(String contents) {

        // Only the third argument, the wrapped JSON text, is filled in. The other arguments are
        // null and an empty map.
        SseSubscriber.SseEvent sseEvent = new SseSubscriber.SseEvent(
                null, null, contents, null,
                new LinkedHashMap<>()
        );

        try {
            // Exceptions thrown by the consumer are logged and swallowed, so later frames in the
            // same batch are still delivered.
            consumer.onEvent(sseEvent);
        } catch (RuntimeException e) {
            LOG.error("Consumer failed handling SseEvent", e);
        }

    }

    public static HttpResponse.BodyHandler<Void> createBodyHandler(SseSubscriber.SseEventConsumer consumer) {
        return HttpResponse.BodyHandlers.fromSubscriber(new AmazonEventstreamSubscriber(consumer));
    }

    public record AmazonEvent(String eventType, String content) {}

}
