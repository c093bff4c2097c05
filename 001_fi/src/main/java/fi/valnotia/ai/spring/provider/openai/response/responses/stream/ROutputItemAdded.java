package fi.valnotia.ai.spring.provider.openai.response.responses.stream;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import fi.valnotia.ai.spring.provider.openai.response.responses.ROutputItem;

/**
 * Response to send when event {@code response.output_item.added} is received.
 *
 * @param outputIndex index of created item
 * @param item        created output item
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ROutputItemAdded(@JsonProperty("output_index") Integer outputIndex, ROutputItem item) implements REvent {
}
