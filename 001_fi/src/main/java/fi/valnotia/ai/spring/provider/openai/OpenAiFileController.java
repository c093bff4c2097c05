/*
 * Serves the bytes of a provider-held file as a download over HTTP GET, and is registered only
 * when the OpenAI provider is configured. The handler passes fileId and the optional provider name
 * to OpenAiService to fetch the content. It builds the response headers itself: an attachment
 * Content-Disposition whose name comes from denull over filename and fileId, and a Content-Type
 * guessed by looking up the filename's extension in a fixed table.
 */
package fi.valnotia.ai.spring.provider.openai;

import fi.valnotia.ai.spring.provider.ConditionalOnProviderConfigured;
import fi.valnotia.basics.spring.http.MessageType;
import fi.valnotia.utils.NullSafetyUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@ConditionalOnProviderConfigured(OpenAiService.class)
public class OpenAiFileController {

    /**
     * Maps lowercase extensions to MIME types. The static block fills it and then wraps it as
     * unmodifiable, so later code can only read it.
     */
    private static final Map<String, String> CONTENT_TYPE_BY_EXTENSION;

    static {
        Map<String, String> contentTypeByExtension = new HashMap<>();
        contentTypeByExtension.put("css", "text/css");
        contentTypeByExtension.put("csv", "text/csv");
        contentTypeByExtension.put("html", "text/html");
        contentTypeByExtension.put("jpeg", "image/jpeg");
        contentTypeByExtension.put("jpg", "image/jpeg");
        contentTypeByExtension.put("js", "text/javascript");
        contentTypeByExtension.put("json", "application/json");
        contentTypeByExtension.put("md", "text/markdown");
        contentTypeByExtension.put("pdf", "application/pdf");
        contentTypeByExtension.put("png", "image/png");
        contentTypeByExtension.put("svg", "image/svg+xml");
        contentTypeByExtension.put("txt", "text/plain");
        contentTypeByExtension.put("xml", "application/xml");

        CONTENT_TYPE_BY_EXTENSION = Collections.unmodifiableMap(contentTypeByExtension);
    }

    private final OpenAiService service;

    @Autowired
    public OpenAiFileController(OpenAiService service) {
        this.service = service;
    }

    @MessageType("FileContent")
    @GetMapping("/api/oai/file/{fileId}")
    public ResponseEntity<byte[]> fetchFileContent(
        @PathVariable String fileId,
        @RequestParam(required = false) String provider,
        @RequestParam(required = false) String filename) {
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentDisposition(
                ContentDisposition.attachment()
                        .filename(NullSafetyUtils.denull(filename, fileId))
                        .build());
        // The type depends on filename alone, so with no filename the response is
        // application/octet-stream whatever fileId is.
        responseHeaders.set(HttpHeaders.CONTENT_TYPE, inferContentType(filename));

        return new ResponseEntity<>(
                service.retrieveFileContent(provider, fileId),
                responseHeaders,
                HttpStatus.OK);
    }

    /**
     * Takes the text after the last dot, lowercases it and looks it up; an unknown or absent
     * extension yields application/octet-stream. 'Report.PDF' gives 'pdf' and so application/pdf.
     * 'notes' (no dot) and 'draft.' (dot at the end) both get the default. 'archive.tar.gz' gives
     * 'gz', which is not in the table, so it also gets the default.
     */
    private static String inferContentType(String filename) {
        String result = "application/octet-stream";
        if (filename == null || filename.isEmpty()) {
            return result;
        }
        int extensionStartIndex = filename.lastIndexOf('.');
        if (extensionStartIndex == -1 || extensionStartIndex == filename.length() - 1) {
            return result;
        }
        String extension = filename.substring(extensionStartIndex + 1).toLowerCase();
        return CONTENT_TYPE_BY_EXTENSION.getOrDefault(extension, result);
    }

}
