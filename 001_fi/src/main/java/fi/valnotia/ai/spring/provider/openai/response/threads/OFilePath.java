/*
 * File path annotation target holding only a file id; unknown JSON keys are ignored.
 */
package fi.valnotia.ai.spring.provider.openai.response.threads;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public record OFilePath(@JsonProperty("file_id") String fileId) {

}
