/*
 * Annotation on a text part, pointing at a file citation or a file path, with the start and end
 * indexes of the annotated span. Unknown JSON keys are ignored.
 */
package fi.valnotia.ai.spring.provider.openai.response.threads;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public record OAnnotation(String type,
                          String text,
                          @JsonProperty("file_citation") OFileCitation fileCitation,
                          @JsonProperty("file_path") OFilePath filePath,
                          @JsonProperty("start_index") Integer startIndex,
                          @JsonProperty("end_index") Integer endIndex) {

}
