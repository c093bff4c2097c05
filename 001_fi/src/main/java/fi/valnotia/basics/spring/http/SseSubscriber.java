package fi.valnotia.basics.spring.http;

import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Flow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a text/event-stream response body and hands each event to a {@link SseEventConsumer}.
 * Lines starting with ':' are comments; a blank line ends an event; data lines of one event are
 * joined with newlines.
 */
public class SseSubscriber implements Flow.Subscriber<List<ByteBuffer>> {

    private static final Logger LOG = LoggerFactory.getLogger(SseSubscriber.class);

    public interface SseEventConsumer {

        void onEvent(SseEvent event);

        void onError(Throwable throwable);

        void onComplete();
    }

    /**
     * One event: its id, event name, data, reconnection time, and every field as read.
     */
    public record SseEvent(String id, String event, String data, Long retry, Map<String, String> fields) {
    }

    private final SseEventConsumer consumer;
    private final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
    private final StringBuilder line = new StringBuilder();
    private boolean lastWasCarriageReturn;
    private ByteBuffer leftover = ByteBuffer.allocate(0);

    private String id;
    private String event;
    private StringBuilder data;
    private Long retry;
    private Map<String, String> fields = new LinkedHashMap<>();

    public SseSubscriber(SseEventConsumer consumer) {
        this.consumer = consumer;
    }

    public static HttpResponse.BodyHandler<Void> createBodyHandler(SseEventConsumer consumer) {
        return HttpResponse.BodyHandlers.fromSubscriber(new SseSubscriber(consumer));
    }

    @Override
    public void onSubscribe(Flow.Subscription subscription) {
        subscription.request(Long.MAX_VALUE);
    }

    @Override
    public void onNext(List<ByteBuffer> items) {
        for (ByteBuffer item : items) {
            // Bytes of a character split between buffers wait in leftover for the rest.
            ByteBuffer input = ByteBuffer.allocate(leftover.remaining() + item.remaining());
            input.put(leftover).put(item).flip();
            CharBuffer chars = CharBuffer.allocate(input.remaining());
            decoder.decode(input, chars, false);
            leftover = input.slice();
            chars.flip();
            while (chars.hasRemaining()) {
                accept(chars.get());
            }
        }
    }

    @Override
    public void onError(Throwable throwable) {
        consumer.onError(throwable);
    }

    @Override
    public void onComplete() {
        if (!line.isEmpty()) {
            processLine(line.toString());
            line.setLength(0);
        }
        // An event the stream ended without a blank line after is still delivered.
        dispatch();
        consumer.onComplete();
    }

    private void accept(char c) {
        if (c == '\n' && lastWasCarriageReturn) {
            // The \n of a \r\n line end.
            lastWasCarriageReturn = false;
            return;
        }
        lastWasCarriageReturn = c == '\r';
        if (c == '\n' || c == '\r') {
            String text = line.toString();
            line.setLength(0);
            if (text.isEmpty()) {
                dispatch();
            } else {
                processLine(text);
            }
        } else {
            line.append(c);
        }
    }

    private void processLine(String text) {
        if (text.startsWith(":")) {
            return;
        }
        int colon = text.indexOf(':');
        String name = colon < 0 ? text : text.substring(0, colon);
        String value = colon < 0 ? "" : text.substring(colon + 1);
        if (value.startsWith(" ")) {
            value = value.substring(1);
        }
        switch (name) {
            case "data" -> {
                if (data == null) {
                    data = new StringBuilder(value);
                } else {
                    data.append('\n').append(value);
                }
            }
            case "event" -> event = value;
            case "id" -> id = value;
            case "retry" -> {
                if (!value.isEmpty() && value.chars().allMatch(Character::isDigit)) {
                    retry = Long.parseLong(value);
                }
            }
            default -> {
                // Other fields are only kept in the field map.
            }
        }
        fields.merge(name, value, (a, b) -> name.equals("data") ? a + "\n" + b : b);
    }

    private void dispatch() {
        if (data != null) {
            SseEvent sseEvent = new SseEvent(id, event, data.toString(), retry, fields);
            // A failing consumer does not end the stream.
            try {
                consumer.onEvent(sseEvent);
            } catch (RuntimeException e) {
                LOG.error("Consumer failed handling SseEvent", e);
            }
        }
        event = null;
        data = null;
        retry = null;
        fields = new LinkedHashMap<>();
    }
}
