/*
 * Collects form parts, each with a name, an optional filename, an optional content type and a
 * content supplier, then joins them into one multipart body. asInputStream lays out each part as a
 * boundary header, its content and a CRLF, followed by the closing delimiter, and asByteArray
 * reads that stream fully into memory. Text and file parts copy their bytes when added, while
 * streamed parts defer to their supplier.
 */
package fi.valnotia.ai.spring.util;

import fi.valnotia.ai.spring.file.AiFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Builds a multipart/form-data body. Send it with the content type
 * {@code multipart/form-data; boundary=<getBoundary()>}.
 */
public class MultiPartBodyPublisher {

    private static final String CRLF = "\r\n";
    private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

    private record Part(String name, String filename, String contentType, Supplier<InputStream> content) {
    }

    /**
     * The random boundary is fresh for each instance, so the same object must supply both the body
     * and its Content-Type header.
     */
    private final String boundary = "----MultiPartBoundary" + UUID.randomUUID().toString().replace("-", "");
    private final List<Part> parts = new ArrayList<>();

    public String getBoundary() {
        return boundary;
    }

    /**
     * A plain form field.
     */
    public MultiPartBodyPublisher addPart(String name, String value) {
        // The bytes are captured once, so the supplier can rebuild the body any number of times.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        parts.add(new Part(name, null, null, () -> new ByteArrayInputStream(bytes)));
        return this;
    }

    /**
     * A file field, sent with the file's name and MIME type.
     */
    public MultiPartBodyPublisher addPart(String name, AiFile file) {
        // file.data() is read when the part is added; a missing file name falls back to the field
        // name, and a missing MIME type falls back to application/octet-stream.
        byte[] bytes = file.data();
        parts.add(new Part(name, file.fileName() != null ? file.fileName() : name,
                file.mimeType() != null ? file.mimeType() : DEFAULT_CONTENT_TYPE,
                () -> new ByteArrayInputStream(bytes)));
        return this;
    }

    /**
     * A file field whose content is read from the supplied stream only when the body is read.
     */
    public MultiPartBodyPublisher addStreamedPart(String name, Supplier<InputStream> content, String filename,
            String contentType) {
        parts.add(new Part(name, filename, contentType != null ? contentType : DEFAULT_CONTENT_TYPE, content));
        return this;
    }

    /**
     * The whole body, streamed parts included, is buffered in memory.
     */
    public byte[] asByteArray() {
        try (InputStream in = asInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            in.transferTo(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException("Failed building multipart body", e);
        }
    }

    /**
     * The body as a stream; streamed parts are opened one at a time as reading reaches them.
     */
    public InputStream asInputStream() throws IOException {
        // Suppliers rather than streams are listed, so nothing is opened until reading reaches it.
        List<Supplier<InputStream>> streams = new ArrayList<>();
        for (Part part : parts) {
            streams.add(() -> new ByteArrayInputStream(partHeader(part)));
            streams.add(part.content());
            streams.add(() -> new ByteArrayInputStream(CRLF.getBytes(StandardCharsets.UTF_8)));
        }
        streams.add(() -> new ByteArrayInputStream(("--" + boundary + "--" + CRLF).getBytes(StandardCharsets.UTF_8)));

        Iterator<Supplier<InputStream>> iterator = streams.iterator();
        // The iterator is shared, so the returned stream can be read only once.
        // SequenceInputStream closes each part's stream when it is exhausted, and calling
        // asInputStream again starts a new pass that calls the streamed suppliers again.
        return new SequenceInputStream(new Enumeration<InputStream>() {
            @Override
            public boolean hasMoreElements() {
                return iterator.hasNext();
            }

            @Override
            public InputStream nextElement() {
                return iterator.next().get();
            }
        });
    }

    private byte[] partHeader(Part part) {
        StringBuilder header = new StringBuilder()
                .append("--").append(boundary).append(CRLF)
                .append("Content-Disposition: form-data; name=\"").append(escape(part.name())).append('"');
        // Plain fields have no filename and no content type, so their header is only the boundary
        // line, the Content-Disposition line and a blank line.
        if (part.filename() != null) {
            header.append("; filename=\"").append(escape(part.filename())).append('"');
        }
        header.append(CRLF);
        if (part.contentType() != null) {
            header.append("Content-Type: ").append(part.contentType()).append(CRLF);
        }
        header.append(CRLF);
        return header.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String value) {
        // Quotes, CR and LF are percent-encoded so that a name cannot end the quoted value or
        // start a new header line: a"b becomes a%22b.
        return value.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A");
    }
}
