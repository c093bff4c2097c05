/*
 * Turns a stream of server-sent events into typed results. The nested consumer parses each JSON
 * event's data into the class from getEventClass, then passes it to addResult. Stream errors and
 * stream completion are forwarded to handleError and handleStreamEnd.
 */
package fi.valnotia.ai.spring.util;

import fi.valnotia.basics.spring.http.SseSubscriber;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;

public interface SseJsonConsumer<T> {

    void addResult(T t);

    void handleError(Throwable throwable);

    void handleStreamEnd();

    /**
     * Uses the shared mapper from Json, so events are parsed with its lenient settings.
     */
    default SseSubscriber.SseEventConsumer sseConsumer() {
        return sseConsumer(Json.JSON_MAPPER);
    }

    default SseSubscriber.SseEventConsumer sseConsumer(JsonMapper jsonMapper) {
        return new StreamingSseEventConsumer<>(this, jsonMapper);
    }

    Class<T> getEventClass();

    class StreamingSseEventConsumer<T> implements SseSubscriber.SseEventConsumer {

        protected static final Logger LOG = LoggerFactory.getLogger(StreamingSseEventConsumer.class);

        private final SseJsonConsumer<T> consumer;
        private final JsonMapper jsonMapper;

        public StreamingSseEventConsumer(SseJsonConsumer<T> consumer, JsonMapper jsonMapper) {
            this.consumer = consumer;
            this.jsonMapper = jsonMapper;
        }

        @Override
        public void onEvent(SseSubscriber.SseEvent event) {
            // The "[DONE]" marker ends the stream's data and is ignored. Stream completion is
            // signalled separately through onComplete.
            if ("[DONE]".equals(event.data().strip())) {
                return;
            }

            // Only data starting with an opening brace is treated as JSON. Anything else,
            // including data with leading whitespace, is logged and dropped.
            if (!event.data().startsWith("{")) {
                LOG.warn("Unknown chunk: {}", event.data());
                return;
            }

            // A chunk that fails to parse is logged and skipped, so one bad event does not stop
            // the rest of the stream.
            try {
                T message = jsonMapper.readValue(event.data(), consumer.getEventClass());
                consumer.addResult(message);
            } catch (JacksonException e) {
                LOG.warn("Bad SSE event", e);
            }
        }

        @Override
        public void onError(Throwable throwable) {
            consumer.handleError(throwable);
        }

        @Override
        public void onComplete() {
            consumer.handleStreamEnd();
        }
    }
}
