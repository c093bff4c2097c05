/*
 * One tool call whose JSON key function is read into functionCall, alongside index, id and type.
 */
package fi.valnotia.ai.spring.provider.openai.response.chat;

import com.fasterxml.jackson.annotation.JsonProperty;

public record OToolCall(

    Integer index,
    String id,
    String type,

    @JsonProperty("function")
    OFunctionCall functionCall

) {
}
