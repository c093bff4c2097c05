package fi.valnotia.ai.spring.provider.openai.response.responses.stream;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Response to send when event {@code response.output_item.done} is received.
 *
 * @param outputIndex index
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ROutputItemDone(@JsonProperty("output_index") Integer outputIndex) implements REvent {
}
