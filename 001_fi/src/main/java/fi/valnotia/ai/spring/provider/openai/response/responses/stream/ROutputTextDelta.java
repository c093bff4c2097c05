package fi.valnotia.ai.spring.provider.openai.response.responses.stream;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Response to send when event {@code ResponseOutputTextDelta} is received.
 *
 * @param delta          text content
 * @param contentIndex   content index
 * @param outputIndex    output index
 * @param sequenceNumber sequence number
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ROutputTextDelta(String delta, @JsonProperty("content_index") Integer contentIndex, @JsonProperty("output_index") Integer outputIndex, @JsonProperty("sequence_number") Integer sequenceNumber)
        implements REvent {
}
