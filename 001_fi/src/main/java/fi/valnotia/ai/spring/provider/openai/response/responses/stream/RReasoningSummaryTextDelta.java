package fi.valnotia.ai.spring.provider.openai.response.responses.stream;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Holds information about a reasoning summary
 *
 * @param delta        text content
 * @param summaryIndex index of summary
 * @param outputIndex  output index
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record RReasoningSummaryTextDelta(String delta, @JsonProperty("summary_index") Integer summaryIndex, @JsonProperty("output_index") Integer outputIndex) implements REvent {
}
