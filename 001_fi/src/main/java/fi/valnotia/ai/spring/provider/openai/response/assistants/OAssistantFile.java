/*
 * Jackson record for an assistant file; it maps snake_case keys and ignores unknown JSON
 * properties.
 */
package fi.valnotia.ai.spring.provider.openai.response.assistants;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public record OAssistantFile(String id,
                             String object,
                             @JsonProperty("created_at") Long createdAt,
                             @JsonProperty("assistant_id") String assistantId) {

}
