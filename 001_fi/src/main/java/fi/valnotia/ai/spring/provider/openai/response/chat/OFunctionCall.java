/*
 * Function name and its arguments, kept as a raw JSON string, unparsed.
 */
package fi.valnotia.ai.spring.provider.openai.response.chat;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record OFunctionCall(

    String name,
    String arguments

) {
}
