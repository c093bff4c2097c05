package fi.valnotia.ai.spring.provider.openai.response.responses.stream;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import fi.valnotia.ai.spring.provider.openai.response.responses.RResponse;

/**
 * Response to send when event {@code Failed} is received.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record RFailed(RResponse response) implements REvent {
}
