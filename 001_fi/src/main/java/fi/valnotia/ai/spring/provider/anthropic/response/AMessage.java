package fi.valnotia.ai.spring.provider.anthropic.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A message of the Anthropic messages api. In a streamed message_delta event only the stop fields
 * are set.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record AMessage(String id,
                       String type,
                       String role,
                       List<AContent> content,
                       String model,
                       @JsonProperty("stop_reason") String stopReason,
                       @JsonProperty("stop_sequence") String stopSequence,
                       AUsage usage) {

    public AMessage withUsage(AUsage usage) {
        return new AMessage(id, type, role, content, model, stopReason, stopSequence, usage);
    }
}
