/*
 * Handles streamed responses that are already held as whole text. It can check whether a text
 * looks like a stream and feed each of its data lines, parsed as JSON, to a consumer.
 */
package fi.valnotia.ai.spring.util;

import java.util.function.Consumer;

import tools.jackson.core.JacksonException;

public class SseUtils {

    private SseUtils(){
        // No constructing
    }

    public static <T> void handleStreamContent(String rawResponse, Consumer<T> chunkConsumer, Class<T> chunkClass) throws JacksonException {
        for (String line : rawResponse.split("\n")) {
            // Lines starting "data: [DONE]" are skipped. The remaining text after "data:" still
            // has its leading space, which the JSON parser ignores.
            if (!line.startsWith("data: [DONE]") && line.startsWith("data:")) {
                chunkConsumer.accept(Json.JSON_MAPPER.readValue(line.substring("data:".length()), chunkClass));
            }
        }
    }

    /**
     * Returns false for null. A response also counts as a stream if it opens with a message_start
     * event line.
     */
    public static boolean isStreamResponse(String response) {
        return response != null && (
                response.startsWith("data:")
                        || response.startsWith("event: message_start"));
    }
}
