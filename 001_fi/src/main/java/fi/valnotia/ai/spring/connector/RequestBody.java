/*
 * Describes an HTTP request body as a supplier of input streams plus a content length, and turns
 * it into a java.net.http body publisher. The static factories pick one of three records: a byte
 * array that can be re-read through fresh streams, a caller-supplied stream factory, or one
 * existing stream that is handed out once. A length of -1 means the length is unknown.
 */
package fi.valnotia.ai.spring.connector;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.http.HttpRequest;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

public interface RequestBody {

    Supplier<? extends InputStream> bodySupplier();

    long contentLength();

    /**
     * A non-negative length wraps the stream publisher so it reports that fixed length; a negative
     * length leaves the publisher's length unknown.
     */
    default HttpRequest.BodyPublisher toBodyPublisher() {
        long cl = contentLength();
        HttpRequest.BodyPublisher publisher = HttpRequest.BodyPublishers.ofInputStream(bodySupplier());
        if (cl >= 0) {
            return HttpRequest.BodyPublishers.fromPublisher(publisher, cl);
        } else {
            return publisher;
        }
    }

    static RequestBody of(byte[] body) {
        return new InMemoryRequestBody(body);
    }

    static RequestBody of(Supplier<? extends InputStream> bodySupplier) {
        return new SuppliedRequestBody(bodySupplier, -1);
    }

    static RequestBody of(Supplier<? extends InputStream> bodySupplier, long contentLength) {
        return new SuppliedRequestBody(bodySupplier, contentLength);
    }

    static RequestBody of(InputStream body) {
        return new StreamedRequestBody(body, -1);
    }

    static RequestBody of(InputStream body, long contentLength) {
        return new StreamedRequestBody(body, contentLength);
    }

    record InMemoryRequestBody(byte[] body) implements RequestBody {

        @Override
        public Supplier<? extends InputStream> bodySupplier() {
            // A new stream on each call lets the body be read again from the start, and the
            // reported length is always the array size.
            return () -> new ByteArrayInputStream(body);
        }

        @Override
        public long contentLength() {
            return body.length;
        }
    }

    record SuppliedRequestBody(
            Supplier<? extends InputStream> bodySupplier,
            long contentLength
    ) implements RequestBody {

    }

    record StreamedRequestBody(InputStream body, long contentLength) implements RequestBody {

        @Override
        public Supplier<? extends InputStream> bodySupplier() {
            // The flag is created on each call, so it guards only the supplier returned here: that
            // supplier's first get returns the stream and every later get returns null.
            AtomicBoolean isSupplied = new AtomicBoolean(false);
            return () -> {
                if (isSupplied.getAndSet(true)) {
                    return null;
                } else {
                    return body;
                }
            };
        }
    }
}
