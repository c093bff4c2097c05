package fi.valnotia.ai.spring.provider.openai.response.responses.stream;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Response to send when event {@code response.function_call_arguments.done} is received.
 *
 * @param arguments      function call arguments
 * @param sequenceNumber sequence number
 * @param outputIndex    output index
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record RFunctionCallArgumentsDone(String arguments, @JsonProperty("sequence_number") Integer sequenceNumber, @JsonProperty("output_index") Integer outputIndex) implements REvent {
}
