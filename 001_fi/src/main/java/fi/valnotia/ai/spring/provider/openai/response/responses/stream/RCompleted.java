package fi.valnotia.ai.spring.provider.openai.response.responses.stream;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import fi.valnotia.ai.spring.provider.openai.response.responses.RResponse;

/**
 * Response to send when event {@code Completed} is received.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record RCompleted(RResponse response) implements REvent {
}
