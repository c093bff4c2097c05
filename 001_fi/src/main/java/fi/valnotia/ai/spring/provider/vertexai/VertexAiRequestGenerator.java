/*
 * Serializes a chat prompt into the pretty-printed JSON body of a Vertex AI generateContent
 * request. generate writes the top-level object in a fixed sequence: the conversation contents
 * without system messages, then the tools array, then generationConfig built from prompt
 * properties, then the merged system messages as systemInstruction. Each message content maps to a
 * Gemini part; reasoning and references are left out, while tool calls and tool results become
 * functionCall and functionResponse parts. All methods are static and write through one
 * JsonGenerator, so each helper must close every object and array it opens.
 */
package fi.valnotia.ai.spring.provider.vertexai;

import static fi.valnotia.ai.spring.provider.vertexai.VertexAiRequestParameters.FREQUENCY_PENALTY;
import static fi.valnotia.ai.spring.provider.vertexai.VertexAiRequestParameters.GEMINI_1_SEARCH_DYNAMIC_THRESHOLD;
import static fi.valnotia.ai.spring.provider.vertexai.VertexAiRequestParameters.GEMINI_1_SEARCH_ENABLED;
import static fi.valnotia.ai.spring.provider.vertexai.VertexAiRequestParameters.GEMINI_1_SEARCH_MODE;
import static fi.valnotia.ai.spring.provider.vertexai.VertexAiRequestParameters.GEMINI_2_SEARCH_ENABLED;
import static fi.valnotia.ai.spring.provider.vertexai.VertexAiRequestParameters.GEMINI_CODE_EXEC_ENABLED;
import static fi.valnotia.ai.spring.provider.vertexai.VertexAiRequestParameters.IMAGE_OUTPUT_ASPECT_RATIO;
import static fi.valnotia.ai.spring.provider.vertexai.VertexAiRequestParameters.IMAGE_OUTPUT_MIME_TYPE;
import static fi.valnotia.ai.spring.provider.vertexai.VertexAiRequestParameters.IMAGE_OUTPUT_SIZE;
import static fi.valnotia.ai.spring.provider.vertexai.VertexAiRequestParameters.INCLUDE_THOUGHTS;
import static fi.valnotia.ai.spring.provider.vertexai.VertexAiRequestParameters.PRESENCE_PENALTY;
import static fi.valnotia.ai.spring.provider.vertexai.VertexAiRequestParameters.RESPONSE_MODALITIES;
import static fi.valnotia.ai.spring.provider.vertexai.VertexAiRequestParameters.SEED;
import static fi.valnotia.ai.spring.provider.vertexai.VertexAiRequestParameters.STOP_SEQUENCES;
import static fi.valnotia.ai.spring.provider.vertexai.VertexAiRequestParameters.THINKING_BUDGET;

import fi.valnotia.ai.spring.chat.FunctionCall;
import fi.valnotia.ai.spring.chat.function.FunctionSpec;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.chat.prompt.content.AudioContent;
import fi.valnotia.ai.spring.chat.prompt.content.FileContent;
import fi.valnotia.ai.spring.chat.prompt.content.ImageContent;
import fi.valnotia.ai.spring.chat.prompt.content.ReasoningContent;
import fi.valnotia.ai.spring.chat.prompt.content.ReferencesContent;
import fi.valnotia.ai.spring.chat.prompt.content.TextContent;
import fi.valnotia.ai.spring.chat.prompt.content.ToolCallsContent;
import fi.valnotia.ai.spring.chat.prompt.content.ToolResultContent;
import fi.valnotia.ai.spring.file.AiFile;
import fi.valnotia.ai.spring.json.JsonSpec;
import fi.valnotia.ai.spring.prompt.Prompt;
import fi.valnotia.ai.spring.provider.vertexai.function.VertexAiBuiltInFunction;
import fi.valnotia.ai.spring.provider.vertexai.function.VertexAiCodeExecTool;
import fi.valnotia.ai.spring.provider.vertexai.function.VertexAiGemini1SearchTool;
import fi.valnotia.ai.spring.provider.vertexai.function.VertexAiGemini2SearchTool;
import fi.valnotia.ai.spring.util.Json;
import fi.valnotia.utils.parse.ParseUtils;
import fi.valnotia.utils.string.StringUtils;

import java.io.StringWriter;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;

public class VertexAiRequestGenerator {

    private VertexAiRequestGenerator() {
        // Static generator
    }

    public static String generate(ChatPrompt prompt) {
        StringWriter writer = new StringWriter();
        // Closing the generator in try-with-resources flushes it, which must happen before
        // writer.toString() reads the text.
        try (JsonGenerator json = Json.JSON_MAPPER.writerWithDefaultPrettyPrinter().createGenerator(writer)) {
            json.writeStartObject();
            writeMessages(json, prompt.messages());
            writeTools(json, prompt);
            writeMetadata(json, prompt);
            writeSystemMessage(json, prompt.messages());
            json.writeEndObject();
        }
        return writer.toString();
    }

    private static void writeMessages(JsonGenerator json, List<Message> messages) {
        // With no messages the contents key is omitted; if every message is a system message, an
        // empty array is written.
        if (messages.isEmpty())
            return;
        json.writeArrayPropertyStart("contents");
        for (Message message : messages) {
            if (!message.isSystem())
                writeMessage(json, message);
        }
        json.writeEndArray();
    }

    private static void writeSystemMessage(JsonGenerator json, List<Message> messages) {
        // All system messages, wherever they sit in the list, merge into one instruction separated
        // by blank lines; an empty result writes nothing.
        String system = messages.stream().filter(Message::isSystem).map(Message::getContent)
            .collect(Collectors.joining("\n\n"));
        if (!system.isEmpty()) {
            json.writeObjectPropertyStart("systemInstruction");
            json.writeArrayPropertyStart("parts");
            json.writeStartObject();
            json.writeStringProperty("text", system);
            json.writeEndObject();
            json.writeEndArray();
            json.writeEndObject();
        }
    }

    private static void writeMessage(JsonGenerator json, Message message) {
        json.writeStartObject();
        json.writeStringProperty("role", inferRole(message.getRole()));
        writeMessageContents(json, message.getContents());
        json.writeEndObject();
    }

    private static void writeMessageContents(JsonGenerator json, List<MessageContent> contents) {
        json.writeArrayPropertyStart("parts");
        // Each content becomes one part, except tool-call contents, which write one part per call.
        // Reasoning and references from earlier answers are not sent back, and any other type
        // throws IllegalArgumentException, aborting the whole request.
        for (MessageContent content : contents) {
            if (content instanceof TextContent textContent) writeTextContent(json, textContent);
            else if (content instanceof ReasoningContent || content instanceof ReferencesContent) /* Skip reasoning and references */
                continue;
            else if (content instanceof ImageContent imageContent) writeInlineData(json, imageContent.getData());
            else if (content instanceof FileContent fileContent) writeInlineData(json, fileContent.getData());
            else if (content instanceof AudioContent audioContent) writeInlineData(json, audioContent.getData());
            else if (content instanceof ToolCallsContent toolCallsContent) writeToolCallsContent(json, toolCallsContent);
            else if (content instanceof ToolResultContent resultContent) writeToolResultContent(json, resultContent);
            else throw new IllegalArgumentException("Unsupported message content type: %s"
                .formatted(content.getClass().getSimpleName()));
        }
        json.writeEndArray();
    }

    /**
     * Assistant messages use the Gemini role name "model". System messages never reach this
     * because writeMessages filters them out; any other role throws.
     */
    private static String inferRole(Message.Role role) {
        return switch (role) {
            case USER -> "user";
            case ASSISTANT -> "model";
            default -> throw new IllegalArgumentException("Unknown role: " + role);
        };
    }

    private static void writeTextContent(JsonGenerator json, TextContent content) {
        json.writeStartObject();
        json.writeStringProperty("text", content.getText());
        json.writeEndObject();
    }

    private static void writeInlineData(JsonGenerator json, AiFile data) {
        json.writeStartObject();
        json.writeObjectPropertyStart("inlineData");
        json.writeStringProperty("mimeType", data.mimeType());
        // Bytes are sent inline as base64 with MIME type and file name, whether the content is an
        // image, a file or audio.
        json.writeStringProperty("data", Base64.getEncoder().encodeToString(data.data()));
        json.writeStringProperty("displayName", data.fileName());
        json.writeEndObject();
        json.writeEndObject();
    }

    private static void writeToolCallsContent(JsonGenerator json, ToolCallsContent toolCallsContent) {
        for (FunctionCall functionCall : toolCallsContent.getFunctionCalls()) {
            json.writeStartObject();
            json.writeObjectPropertyStart("functionCall");
            json.writeStringProperty("name", functionCall.getFunctionName());
            json.writeName("args");
            // The argument string is written unchecked as raw JSON, so an invalid string yields an
            // invalid request body.
            json.writeRawValue(functionCall.getArgumentData());
            json.writeEndObject();
            json.writeEndObject();
        }
    }

    private static void writeToolResultContent(JsonGenerator json, ToolResultContent toolResultContent) {
        json.writeStartObject();
        json.writeObjectPropertyStart("functionResponse");
        // The tool use id is sent as the function name. For calls from VertexAiFunctionCall the id
        // is the function name, so the response lines up with its call.
        json.writeStringProperty("name", toolResultContent.getToolUseId());
        json.writeObjectPropertyStart("response");
        // The tool output is always wrapped as a string under output, whatever format it has.
        json.writeStringProperty("output", toolResultContent.getContent());
        json.writeEndObject();
        json.writeEndObject();
        json.writeEndObject();
    }

    private static void writeTools(JsonGenerator json, ChatPrompt prompt) {
        // The tools array is always written, even when empty, and all declared functions share a
        // single tool object holding functionDeclarations.
        json.writeArrayPropertyStart("tools");
        if (!prompt.functions().isEmpty()) {
            json.writeStartObject();
            json.writeArrayPropertyStart("functionDeclarations");
            for (FunctionSpec<?> function : prompt.functions()) writeFunctionTool(json, function);
            json.writeEndArray();
            json.writeEndObject();
        }

        // Built-in tools of other providers are dropped. The set collapses equal tools, so a tool
        // both passed in and enabled by a deprecated flag is written once if the two are equal.
        // The set's iteration order decides their order in the array.
        Set<VertexAiBuiltInFunction> builtInFunctions = new HashSet<>(prompt.builtInFunctions().stream()
            .filter(VertexAiBuiltInFunction.class::isInstance)
            .map(VertexAiBuiltInFunction.class::cast).toList());
        if (prompt.getBooleanProperty(GEMINI_1_SEARCH_ENABLED).orElse(false))
            builtInFunctions.add(VertexAiGemini1SearchTool.use(
                getGoogleSearchToolMode(prompt),
                prompt.getDoubleProperty(GEMINI_1_SEARCH_DYNAMIC_THRESHOLD).orElse(null)));
        if (prompt.getBooleanProperty(GEMINI_2_SEARCH_ENABLED).orElse(false))
            builtInFunctions.add(VertexAiGemini2SearchTool.use());
        if (prompt.getBooleanProperty(GEMINI_CODE_EXEC_ENABLED).orElse(false))
            builtInFunctions.add(VertexAiCodeExecTool.use());

        // Each built-in tool supplies its own JSON, written raw as one array element.
        for (VertexAiBuiltInFunction function : builtInFunctions)
            json.writeRawValue(function.getVertexAiJson());
        json.writeEndArray();
    }

    private static void writeFunctionTool(JsonGenerator json, FunctionSpec<?> function) {
        json.writeStartObject();
        json.writeStringProperty("name", function.getFunctionName());
        String description = function.getDescription().orElse(null);
        if (description != null)
            json.writeStringProperty("description", description);
        json.writeName("parameters");
        function.generateJsonSchema(json);
        json.writeEndObject();
    }

    private static VertexAiGemini1SearchTool.Mode getGoogleSearchToolMode(ChatPrompt prompt) {
        // The mode is upper-cased, so "mode_dynamic" becomes MODE_DYNAMIC; an unset value, or one
        // that is not an enum constant name, ends as MODE_DYNAMIC.
        String mode = prompt.getStringProperty(GEMINI_1_SEARCH_MODE)
            .map(String::toUpperCase)
            .orElse("MODE_DYNAMIC");
        return ParseUtils.tryParse(mode, VertexAiGemini1SearchTool.Mode::valueOf).orElse(VertexAiGemini1SearchTool.Mode.MODE_DYNAMIC);
    }

    private static void writeMetadata(JsonGenerator json, ChatPrompt prompt) {
        // generationConfig is always written, even when no property puts anything in it.
        json.writeObjectPropertyStart("generationConfig");
        writeStringArrayProperty(json, prompt, STOP_SEQUENCES);
        writeStringArrayProperty(json, prompt, RESPONSE_MODALITIES);
        Json.writeDoubleProperty(json, prompt, "temperature");
        // The prompt keys top_p, top_k and max_tokens are snake_case and are renamed to Gemini's
        // camelCase fields; topK is written as a double.
        Double topP = prompt.getDoubleProperty("top_p").orElse(null);
        if (topP != null)
            json.writeNumberProperty("topP", topP.doubleValue());
        Double topK = prompt.getDoubleProperty("top_k").orElse(null);
        if (topK != null)
            json.writeNumberProperty("topK", topK.doubleValue());
        Integer maxOutputTokens = prompt.getIntProperty("max_tokens").orElse(null);
        if (maxOutputTokens != null)
            json.writeNumberProperty("maxOutputTokens", maxOutputTokens.intValue());
        Json.writeDoubleProperty(json, prompt, PRESENCE_PENALTY);
        Json.writeDoubleProperty(json, prompt, FREQUENCY_PENALTY);
        Json.writeIntegerProperty(json, prompt, SEED);
        writeThinkingConfig(json, prompt);
        writeImageConfig(json, prompt);
        writeResponseFormat(json, prompt);
        json.writeEndObject();
    }

    private static void writeThinkingConfig(JsonGenerator json, ChatPrompt prompt) {
        // includeThoughts defaults to whether a budget was given. Neither set writes nothing. A
        // budget of 1024 alone gives thinkingBudget 1024 with includeThoughts true.
        // includeThoughts true alone sends thinkingBudget -1. An explicit false still sends the
        // budget with thoughts off.
        Integer thinkingBudget = prompt.getIntProperty(THINKING_BUDGET).orElse(null);
        boolean includeThoughts = prompt.getBooleanProperty(INCLUDE_THOUGHTS).orElse(thinkingBudget != null);
        if (thinkingBudget == null && !includeThoughts)
            return;

        json.writeObjectPropertyStart("thinkingConfig");
        json.writeNumberProperty("thinkingBudget", thinkingBudget != null ? thinkingBudget.intValue() : -1);
        json.writeBooleanProperty("includeThoughts", includeThoughts);
        json.writeEndObject();
    }

    private static void writeImageConfig(JsonGenerator json, ChatPrompt prompt) {
        // Only the MIME type is nested in imageOutputOptions; aspect ratio and size go directly in
        // imageConfig, which is left out when none of the three is set.
        Optional<String> mimeType = prompt.getStringProperty(IMAGE_OUTPUT_MIME_TYPE);
        Optional<String> aspectRatio = prompt.getStringProperty(IMAGE_OUTPUT_ASPECT_RATIO);
        Optional<String> imageSize = prompt.getStringProperty(IMAGE_OUTPUT_SIZE);
        if (mimeType.isEmpty() && aspectRatio.isEmpty() && imageSize.isEmpty())
            return;
        json.writeObjectPropertyStart("imageConfig");
        if (mimeType.isPresent()) {
            json.writeObjectPropertyStart("imageOutputOptions");
            json.writeStringProperty("mimeType", mimeType.get());
            json.writeEndObject();
        }
        aspectRatio.ifPresent(r -> json.writeStringProperty("aspectRatio", r));
        imageSize.ifPresent(s -> json.writeStringProperty("imageSize", s));
        json.writeEndObject();
    }

    private static void writeResponseFormat(JsonGenerator json, ChatPrompt prompt) {
        // A response format switches the reply to JSON and attaches the schema the spec generates.
        JsonSpec<?> spec = prompt.responseFormat().orElse(null);
        if (spec != null) {
            json.writeStringProperty("responseMimeType", "application/json");
            json.writeName("responseSchema");
            spec.generateJsonSchema(json);
        }
    }

    /**
     * The name serves as both prompt key and JSON field name. The value is trimmed, split on
     * commas and each piece trimmed: " a, b ,c" gives ["a","b","c"]. "a,,b" keeps an empty string
     * in the middle, and a trailing comma adds nothing because String.split drops trailing empty
     * pieces. A blank value writes nothing.
     */
    public static final void writeStringArrayProperty(JsonGenerator json, Prompt prompt, String name)
            throws JacksonException {
        String value = prompt.getStringProperty(name).map(String::trim).orElse(null);
        if (StringUtils.hasText(value)) {
            json.writeArrayPropertyStart(name);
            for (String oneVal : value.split(","))
                json.writeString(oneVal.trim());
            json.writeEndArray();
        }
    }

}
