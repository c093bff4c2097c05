/*
 * Metadata of an uploaded file; bytes and created_at are boxed Long so absent values stay null
 * rather than zero.
 */
package fi.valnotia.ai.spring.provider.openai.response.files;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public record OFile(

    String id,
    String object,
    Long bytes,

    @JsonProperty("created_at")
    Long createdAt,

    String filename,
    String purpose

) {
}
