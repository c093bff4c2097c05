/*
 * Rewrites JSON request bodies according to control headers. Headers starting with "x-mylly-body"
 * add string fields, "x-mylly-remove-fields" lists top-level fields to drop, and callers may name
 * further fields to drop. The public entry point first checks that editing is needed, then picks a
 * strategy per body kind. Stream editing runs the JSON editor on a virtual thread that writes into
 * a pipe while the caller reads the other end. An editor failure reaches the reader as an
 * IOException at end of stream.
 */
package fi.valnotia.ai.spring.util;

import fi.valnotia.ai.spring.ApiResponseException;
import fi.valnotia.ai.spring.connector.RequestBody;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.io.output.NullOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.core.JsonParser;
import tools.jackson.core.JsonToken;

public final class ConnectorUtils {

    /**
     * The value is a comma-separated list with no trimming, so "a, b" removes "a" and " b".
     */
    private static final String HEADER_REMOVE_JSON_FIELDS = "x-mylly-remove-fields";

    /**
     * Each edited stream gets its own virtual thread.
     */
    private static final Executor EXECUTOR = Executors.newVirtualThreadPerTaskExecutor();

    private static final Logger LOG = LoggerFactory.getLogger(ConnectorUtils.class);

    private ConnectorUtils() {}

    public static RequestBody addHeadersToBody(RequestBody body, Map<String, String> headers, String... extraFieldsToRemove) {

        // Bodies that need no edit are returned as the same object.
        if (!needsEditing(headers, extraFieldsToRemove)) {
            return body;
        }

        try {
            return processRequestBody(body, headers, extraFieldsToRemove);
        } catch (IOException e) {
            throw new ApiResponseException(e, "Failed editing request body");
        }

    }

    protected static RequestBody processRequestBody(RequestBody body, Map<String, String> headers, String... extraFieldsToRemove) throws IOException {

        return switch (body) {

            case RequestBody.InMemoryRequestBody inMemoryBody -> {
                // An in-memory body is edited and read fully into a new in-memory body.
                try (InputStream is = addHeadersToBody(inMemoryBody.bodySupplier().get(), headers, extraFieldsToRemove)) {
                    yield RequestBody.of(is.readAllBytes());
                }
            }
            case RequestBody.SuppliedRequestBody suppliedBody -> {

                // A known length forces one full editing pass over a fresh stream just to count
                // bytes. The returned supplier then edits again on every get, so the original
                // supplier is called once more each time. An unknown length stays -1.
                long newLength = suppliedBody.contentLength() >= 0 ?
                        countEditedSize(suppliedBody.bodySupplier().get(), headers, extraFieldsToRemove) : -1;

                yield RequestBody.of(() -> {
                    return addHeadersToBody(suppliedBody.bodySupplier().get(), headers, extraFieldsToRemove);
                }, newLength);

            }
            // A streamed body can be read only once, so the edited body carries no length.
            case RequestBody.StreamedRequestBody streamedBody -> {
                if (streamedBody.contentLength() >= 0) {
                    LOG.warn("Editing streamed body with known content length, which will not be forwarded. Use the " +
                                     "input stream supplier if the content length is required.");
                }
                yield RequestBody.of(addHeadersToBody(streamedBody.bodySupplier().get(), headers, extraFieldsToRemove));
            }
            default -> body;
        };

    }

    private static long countEditedSize(InputStream inputStream, Map<String, String> headers, String... extraFieldsToRemove) throws IOException {

        LOG.info("Counting supplier body length as the unedited length was given");

        // The edited bytes are discarded and only counted.
        try (CountingOutputStream countingOut = new CountingOutputStream(NullOutputStream.INSTANCE)) {
            try (InputStream is = addHeadersToBody(inputStream, headers, extraFieldsToRemove)) {
                is.transferTo(countingOut);
            }
            return countingOut.getByteCount();
        }

    }

    protected static InputStream addHeadersToBody(InputStream body, Map<String, String> headers, String... extraFieldsToRemove) {
        // Only an exact match edits the body. "application/json;charset=UTF-8" differs from
        // APPLICATION_JSON by its parameter and passes through unedited.
        if (MediaType.APPLICATION_JSON.equals(MediaType.parseMediaType(headers.get("Content-Type")))) {
            return applyJsonEditor(body, headerFieldEditor(headers, extraFieldsToRemove));
        }
        return body;
    }

    protected static InputStream applyJsonEditor(InputStream body, BiConsumer<JsonParser, JsonGenerator> jsonEditor) {
        
        if (jsonEditor == null) {
            return body;
        }

        try {

            // A 10 KiB pipe buffer. The writer thread blocks when it is full until the reader
            // consumes data.
            PipedInputStream in = new PipedInputStream(10 * 1024);

            PipedOutputStream out = new PipedOutputStream(in);

            // Holds the first editor failure so the reading side can report it.
            AtomicReference<RuntimeException> failure = new AtomicReference<>();

            EXECUTOR.execute(() -> {
                try (JsonParser p = Json.JSON_MAPPER.createParser(body);
                     JsonGenerator gen = Json.JSON_MAPPER.createGenerator(out)) {
                    try {
                        jsonEditor.accept(p, gen);
                    } catch (RuntimeException e) {
                        // Records the editor's own exception. The outer catch uses compareAndSet
                        // so parser or generator failures do not overwrite it.
                        failure.set(e);
                        throw e;
                    }
                } catch (RuntimeException e) {
                    failure.compareAndSet(null, e);
                    LOG.warn("Failed editing json body", e);
                } finally {
                    try {
                        // Closing always happens so the reader reaches end of stream instead of
                        // blocking forever.
                        out.close();
                    } catch (IOException e) {}
                }
            });

            return new FilterInputStream(in) {

                @Override
                public int read() throws IOException {
                    int b = super.read();
                    // The failure is checked only at end of stream, so a reader may consume
                    // partial output before the exception.
                    if (b < 0 && failure.get() != null) {
                        throw new IOException("Failed editing json body", failure.get());
                    }
                    return b;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    int n = super.read(b, off, len);
                    if (n < 0 && failure.get() != null) {
                        throw new IOException("Failed editing json body", failure.get());
                    }
                    return n;
                }
            };

        } catch (RuntimeException | IOException e) {
            throw new ApiResponseException(e, "Failed editing json body");
        }

    }

    public static BiConsumer<JsonParser, JsonGenerator> headerFieldEditor(Map<String, String> headers, String... extraFieldsToRemove) {

        // Strips the prefix and the following dash, then maps dashes to underscores. For example,
        // "x-mylly-body-max-tokens: 100" adds "max_tokens": "100". Values are always written as
        // JSON strings.
        Map<String, String> addFields = headers.entrySet().stream()
                .filter(h -> h.getKey().startsWith("x-mylly-body"))
                .collect(Collectors.toMap(h -> h.getKey().substring("x-mylly-body".length() + 1).replace('-', '_'),
                                          Map.Entry::getValue));

        Set<String> headerRemoveFields = Optional.ofNullable(headers.get(HEADER_REMOVE_JSON_FIELDS))
                .map(s -> Set.of(s.split(","))).orElseGet(Set::of);

        Set<String> removeFields = Stream.of(headerRemoveFields, Set.of(extraFieldsToRemove))
                .flatMap(Collection::stream).collect(Collectors.toSet());

        return (p, gen) -> {

            try {
                // A root that is not an object, such as an array or a scalar, is copied unchanged
                // with no additions.
                JsonToken t = p.nextToken();
                if (t == null || t != JsonToken.START_OBJECT) {
                    gen.copyCurrentStructure(p);
                    return;
                }

                gen.writeStartObject();

                // Only top-level names are matched. Nested objects and arrays are copied or
                // skipped whole.
                while ((t = p.nextToken()) != null) {

                    if (t == JsonToken.PROPERTY_NAME) {

                        String name = p.currentName();

                        // Moves onto the value so skipChildren or copyCurrentStructure applies to
                        // it.
                        p.nextToken();

                        if (removeFields.contains(name)) {
                            p.skipChildren();
                            continue;
                        }

                        gen.writeName(name);
                        gen.copyCurrentStructure(p);

                    } else if (t == JsonToken.END_OBJECT) {
                        // Stops at the root's closing brace, so anything after the root object is
                        // not copied.
                        break;
                    } else {
                        gen.copyCurrentStructure(p);
                    }

                }

                // Added fields go after the existing ones. A field already in the body is not
                // replaced; to replace it, also list it for removal, or the output has that name
                // twice.
                for (Map.Entry<String, String> e : addFields.entrySet()) {
                    gen.writeStringProperty(e.getKey(), e.getValue());
                }

                gen.writeEndObject();

                // Flushes so buffered bytes reach the pipe before the generator closes.
                gen.flush();
            } catch (JacksonException e) {
                // Jackson errors become ApiResponseException, which the worker thread records as
                // the failure.
                throw new ApiResponseException(e, "Failed editing json body");
            }


        };

    }

    private static boolean needsEditing(Map<String, String> headers, String... extraFieldsToRemove) {

        // A missing Content-Type disables editing, which also keeps parseMediaType from receiving
        // null.
        if (!headers.containsKey("Content-Type")) {
            return false;
        }

        if (!MediaType.APPLICATION_JSON.equals(MediaType.parseMediaType(headers.get("Content-Type")))) {
            return false;
        }

        // With nothing to add or remove, the body is left alone.
        if (extraFieldsToRemove.length == 0
                && !headers.containsKey(HEADER_REMOVE_JSON_FIELDS)
                && headers.keySet().stream().noneMatch(k -> k.startsWith("x-mylly-body"))) {
            return false;
        }

        return true;

    }

}
