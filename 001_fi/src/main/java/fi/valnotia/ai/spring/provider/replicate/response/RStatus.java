package fi.valnotia.ai.spring.provider.replicate.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;

/**
 * State of a Replicate prediction; the output is one URL or a list of them, depending on the
 * model.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record RStatus<T>(String id,
                         String status,
                         T output,
                         String error,
                         String logs,
                         @JsonProperty("completed_at") String completed_at,
                         RUrls urls) {

    public boolean isSuccess() {
        return "succeeded".equals(status);
    }

    public boolean isFailed() {
        return "failed".equals(status);
    }

    public boolean isCancelled() {
        return "canceled".equals(status);
    }

    public boolean isInProgress() {
        return "starting".equals(status) || "processing".equals(status);
    }

    /**
     * The completion time in local time, or null before completion. Replicate writes it with an
     * offset ("2024-01-01T10:00:00.123Z"); one without an offset is read as it stands.
     */
    public LocalDateTime completedAt() {
        if (completed_at == null) {
            return null;
        }
        try {
            return OffsetDateTime.parse(completed_at).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
        } catch (DateTimeParseException e) {
            return LocalDateTime.parse(completed_at);
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record RUrls(URI get, URI cancel) {
    }
}
