/*
 * Top-level chat completion response holding choices and shared OUsage token counts; JSON fields
 * not listed here are ignored.
 */
package fi.valnotia.ai.spring.provider.openai.response.chat;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import fi.valnotia.ai.spring.provider.openai.response.OUsage;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record OChatResult(

    String id,
    String object,
    String created,
    String model,
    List<OChoice> choices,
    OUsage usage

) {
}
