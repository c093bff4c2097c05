/*
 * Builds the top-level Responses API request body from a ChatPrompt in one factory call.
 * Conversation turns go through RRequestInput, while system text is pulled out separately into
 * instructions. Optional settings come from named prompt properties, the reasoning config, the
 * response format, the tool choice and the tools. NON_NULL leaves out any setting the prompt does
 * not supply; stream is a primitive boolean and is therefore always written, defaulting to false.
 */
package fi.valnotia.ai.spring.provider.openai.request;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.prompt.content.TextContent;
import fi.valnotia.ai.spring.provider.openai.request.input.RRequestInput;
import fi.valnotia.ai.spring.provider.openai.request.tools.RToolChoice;
import fi.valnotia.ai.spring.provider.openai.request.tools.RTools;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record ResponsesApiRequest(
        List<RRequestInput> input,
        String instructions,
        @JsonProperty("max_output_tokens") Integer maxOutputTokens,
        @JsonProperty("max_tool_calls") Integer maxToolCalls,
        Map<String, String> metadata,
        String model,
        RReasoningConfig reasoning,
        boolean stream,
        Double temperature,
        @JsonProperty("text") RJsonSchema outputConfig,
        @JsonProperty("tool_choice") RToolChoice toolChoice,
        RTools tools,
        @JsonProperty("top_p") Double topP
) {

    public static ResponsesApiRequest of(ChatPrompt prompt) {
        // RRequestInput.of only converts user and assistant messages, so the text parts of system
        // messages are collected here and joined with newlines. Non-text system content is
        // dropped. When there are no system messages, instructions becomes an empty string rather
        // than null, so it is still serialized. The prompt property max_tokens feeds
        // max_output_tokens, and metadata is always null and therefore omitted.
        return new ResponsesApiRequest(
                RRequestInput.of(prompt.messages()),
                prompt.messages().stream()
                        .filter(m -> m.getRole() == Message.Role.SYSTEM)
                        .map(Message::getContents)
                        .flatMap(Collection::stream)
                        .filter(TextContent.class::isInstance)
                        .map(TextContent.class::cast)
                        .map(TextContent::getText)
                        .collect(Collectors.joining("\n")),
                prompt.getIntProperty("max_tokens").orElse(null),
                prompt.getIntProperty("max_tool_calls").orElse(null),
                null,
                prompt.model().name(),
                RReasoningConfig.of(prompt),
                prompt.getBooleanProperty("stream").orElse(false),
                prompt.getDoubleProperty("temperature").orElse(null),
                prompt.responseFormat().map(RJsonSchema::of).orElse(null),
                RToolChoice.of(prompt.requiredFunction()),
                RTools.of(prompt.functions(), prompt.builtInFunctions()),
                prompt.getDoubleProperty("top_p").orElse(null)
        );
    }
}
