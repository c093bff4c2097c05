/*
 * Maps one generated candidate. Unknown properties are skipped, and any component absent from the
 * JSON stays null.
 */
package fi.valnotia.ai.spring.provider.vertexai.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record VCandidate(
    Integer index,
    VContent content,

    // Optional
    Double avgLogprobs,

    // Optional
    VLogprobsResult logprobsResult,

    // Optional
    String finishReason,

    // Optional
    VCitationMetadata citationMetadata,

    // Optional
    VGroundingMetadata groundingMetadata,

    // Optional
    VUrlContextMetadata urlContextMetadata,

    // Optional
    String finishMessage

) {

}
