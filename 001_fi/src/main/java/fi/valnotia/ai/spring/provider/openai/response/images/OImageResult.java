/*
 * Image generation response: creation time, output_format mapped to outputFormat, and the list of
 * images.
 */
package fi.valnotia.ai.spring.provider.openai.response.images;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record OImageResult(

    String created,
    @JsonProperty("output_format") String outputFormat,
    List<OImage> data

) {
}
