/*
 * One text completion choice; @JsonAlias lets finishReason be read from either finish_reason or
 * finishReason.
 */
package fi.valnotia.ai.spring.provider.openai.response.completions;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record OChoice(

    String text,
    Integer index,

    @JsonAlias("finish_reason")
    String finishReason

) {
}
