package fi.valnotia.ai.spring.provider.anthropic.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import tools.jackson.databind.JsonNode;

/**
 * A content block, or a delta of one, chosen by its "type". Types not listed read as null.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = AContent.ATextContent.class, names = {"text", "text_delta"}),
        @JsonSubTypes.Type(value = AContent.AThinkingContent.class, names = {"thinking", "thinking_delta"}),
        @JsonSubTypes.Type(value = AContent.AToolUse.class, name = "tool_use"),
        @JsonSubTypes.Type(value = AContent.AInputJson.class, name = "input_json_delta")
})
public sealed interface AContent {

    @JsonIgnoreProperties(ignoreUnknown = true)
    record ATextContent(String text) implements AContent {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    record AThinkingContent(String thinking) implements AContent {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    record AToolUse(String id, String name, JsonNode input) implements AContent {
    }

    /**
     * A piece of a tool call's argument JSON.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record AInputJson(String partial_json) implements AContent {
    }
}
