/*
 * One streamed Perplexity chat event. Any event may carry choices, usage or citations, and unknown
 * JSON keys are ignored.
 */
package fi.valnotia.ai.spring.provider.perplexity.response.chat;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import fi.valnotia.ai.spring.provider.perplexity.response.PUsage;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record PChatResult(
        String id,
        String model,
        String object,
        String created,
        List<PChoice> choices,
        PUsage usage,
        List<String> citations) {
}
