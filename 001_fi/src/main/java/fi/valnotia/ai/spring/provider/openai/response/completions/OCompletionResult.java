/*
 * Top-level text completion response, shaped like the chat result but with choices that hold plain
 * text; unknown fields are ignored.
 */
package fi.valnotia.ai.spring.provider.openai.response.completions;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import fi.valnotia.ai.spring.provider.openai.response.OUsage;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record OCompletionResult(

    String id,
    String object,
    String created,
    String model,
    List<OChoice> choices,
    OUsage usage

) {
}
