/*
 * Carries a deletion reply's id, object and deleted flag, ignoring unknown JSON fields.
 */
package fi.valnotia.ai.spring.provider.openai.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record ODeleteObject(String id, String object, Boolean deleted) {
}
