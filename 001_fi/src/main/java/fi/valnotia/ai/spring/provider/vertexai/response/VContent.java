/*
 * Maps one message: the role that produced it and its ordered parts.
 */
package fi.valnotia.ai.spring.provider.vertexai.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record VContent(
    String role,
    List<VPart> parts
) {

}
