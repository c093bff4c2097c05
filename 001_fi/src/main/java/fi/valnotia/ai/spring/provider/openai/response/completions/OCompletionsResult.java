/*
 * Jackson-bound record for a completions response: identifiers, model, the choices list and token
 * usage.
 */
package fi.valnotia.ai.spring.provider.openai.response.completions;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import fi.valnotia.ai.spring.provider.openai.response.OUsage;

import java.util.List;

/**
 * Unknown JSON fields are skipped rather than failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record OCompletionsResult(String id, String object, String created, String model, List<OChoice> choices, OUsage usage) {
}
