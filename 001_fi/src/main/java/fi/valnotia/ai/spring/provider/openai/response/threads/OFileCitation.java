/*
 * File citation from an annotation: the file id and the quoted text; unknown keys are ignored.
 */
package fi.valnotia.ai.spring.provider.openai.response.threads;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public record OFileCitation(@JsonProperty("file_id") String fileId,
                            String quote) {

}
