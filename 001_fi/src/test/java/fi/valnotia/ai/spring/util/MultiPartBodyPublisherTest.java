/*
 * Builds a multipart body from a text field, an in-memory file and a streamed file, then compares
 * it byte for byte with the expected form-data layout. The comparison is made both for the
 * byte-array form and for the input-stream form.
 */
package fi.valnotia.ai.spring.util;

import static org.assertj.core.api.Assertions.assertThat;

import fi.valnotia.ai.spring.file.AiFile;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MultiPartBodyPublisherTest {

    @Test
    void bodyCarriesEveryPartBetweenBoundaries() throws Exception {
        // The streamed part is given a supplier rather than an open stream, so its data can be
        // opened again for each time the body is read.
        MultiPartBodyPublisher publisher = new MultiPartBodyPublisher()
                .addPart("purpose", "batch")
                .addPart("image", new AiFile("PNG".getBytes(StandardCharsets.UTF_8), "image/png", "cat.png"))
                .addStreamedPart("file", () -> new ByteArrayInputStream("{\"a\":1}\n".getBytes(StandardCharsets.UTF_8)),
                        "requests.jsonl", "application/jsonl");
        // The boundary is generated by the publisher and read back here to build the expected
        // text.
        String b = publisher.getBoundary();

        // Each part is "--" plus the boundary, its headers, a blank line, the content and a CRLF;
        // file parts add filename and Content-Type. The streamed content keeps its own trailing
        // "\n" before that CRLF, and the closing boundary adds "--" after the boundary.
        String expected = "--" + b + "\r\n"
                + "Content-Disposition: form-data; name=\"purpose\"\r\n\r\n"
                + "batch\r\n"
                + "--" + b + "\r\n"
                + "Content-Disposition: form-data; name=\"image\"; filename=\"cat.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n"
                + "PNG\r\n"
                + "--" + b + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"requests.jsonl\"\r\n"
                + "Content-Type: application/jsonl\r\n\r\n"
                + "{\"a\":1}\n\r\n"
                + "--" + b + "--\r\n";

        // A CR, LF or quote in the boundary would break the part delimiter lines or the quoted
        // boundary parameter, so none may appear.
        assertThat(b).isNotBlank().doesNotContain("\r", "\n", "\"");
        assertThat(new String(publisher.asByteArray(), StandardCharsets.UTF_8)).isEqualTo(expected);
        // The streamed form reads the same body, and can be read more than once
        assertThat(new String(publisher.asInputStream().readAllBytes(), StandardCharsets.UTF_8)).isEqualTo(expected);
    }
}
