/*
 * Builds the JSON body that creates a batch job: a fixed "24h" completion window, the target
 * endpoint, the id of an uploaded input file, and an output expiry counted from the batch's
 * creation time. Jackson writes the nested expiry record as an object holding an anchor and a
 * number of seconds.
 */
package fi.valnotia.ai.spring.provider.openai.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;

public record OCreateBatchRequest(
        @JsonProperty("completion_window") String completionWindow,
        String endpoint,
        @JsonProperty("input_file_id") String inputFileId,
        @JsonProperty("output_expires_after") OBatchOutputExpiry outputFileExpiry
) {

    public static OCreateBatchRequest of(String endpoint, String inputFileId, Duration outputExpiry) {
        return new OCreateBatchRequest(
                "24h",
                endpoint,
                inputFileId,
                OBatchOutputExpiry.of(outputExpiry)
        );
    }

    public record OBatchOutputExpiry(String anchor, Integer seconds) {

        public static OBatchOutputExpiry of(Duration outputExpiry) {
            // Only whole seconds are kept and the long is narrowed to int. For example,
            // Duration.ofDays(7) gives 604800 seconds.
            return new OBatchOutputExpiry("created_at", (int) outputExpiry.getSeconds());
        }
    }
}
