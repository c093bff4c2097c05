/*
 * Text of a content part: its value and its annotations, either of which may be null.
 */
package fi.valnotia.ai.spring.provider.openai.response.threads;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record OText(String value, List<OAnnotation> annotations) {
}
