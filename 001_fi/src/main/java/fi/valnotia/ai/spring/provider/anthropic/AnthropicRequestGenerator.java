/*
 * Builds the JSON body of an Anthropic chat request from a ChatPrompt and returns it as a
 * pretty-printed string. generate opens one Jackson generator over a StringWriter and calls the
 * private writers in a fixed order. Each writer adds its own top-level property or nothing at all.
 * Message content is chosen by its runtime type, and tool results call back into the content
 * writer for non-text results. The thinking settings are read once in generate, and they decide
 * both whether sampling parameters are written and what the thinking block holds.
 */
package fi.valnotia.ai.spring.provider.anthropic;

import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.chat.prompt.content.FileContent;
import fi.valnotia.ai.spring.chat.prompt.content.ImageContent;
import fi.valnotia.ai.spring.chat.prompt.content.ReasoningContent;
import fi.valnotia.ai.spring.chat.prompt.content.TextContent;
import fi.valnotia.ai.spring.chat.prompt.content.ToolCallsContent;
import fi.valnotia.ai.spring.chat.prompt.content.ToolResultContent;
import fi.valnotia.ai.spring.util.Json;

import java.io.StringWriter;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import tools.jackson.core.JsonGenerator;

public class AnthropicRequestGenerator {

    public static String generate(ChatPrompt prompt) {
        // The generator is closed by try-with-resources before the writer is read, so anything
        // Jackson still buffers is flushed into the string that is returned.
        var writer = new StringWriter();
        try (var json = Json.JSON_MAPPER.writerWithDefaultPrettyPrinter().createGenerator(writer)) {
            var thinkingTokens = prompt.getIntProperty("anthropic-thinking-tokens");
            var thinkingType = prompt.getStringProperty("anthropic-thinking-type");
            var thinkingDisplay = prompt.getStringProperty("anthropic-thinking-display");
            // Thinking counts as enabled when a token budget or a type is set; a display setting
            // alone does not enable it. For example, with only "anthropic-thinking-display" set,
            // no thinking block is written and temperature, top_k and top_p are still sent.
            var thinkingEnabled = thinkingTokens.isPresent() || thinkingType.isPresent();

            json.writeStartObject();
            json.writeStringProperty("model", prompt.model().name());
            writeMessages(json, prompt.messages());
            writeMetadata(json, prompt);
            // When the prompt has no "max_tokens" property, 8192 is sent, so the field is always
            // present.
            json.writeNumberProperty("max_tokens", prompt.getIntProperty("max_tokens").orElse(8192));
            writeStopSequences(json, prompt.stopList());
            json.writeBooleanProperty("stream", prompt.getBooleanProperty("stream").orElse(false));
            // System messages are skipped by writeMessages and gathered here into the separate
            // top-level "system" field.
            writeSystem(json, prompt.messages());

            // Sampling parameters are left out when thinking is enabled
            if (!thinkingEnabled) {
                Json.writeDoubleProperty(json, prompt, "temperature");
                Json.writeIntegerProperty(json, prompt, "top_k");
                Json.writeDoubleProperty(json, prompt, "top_p");
            }

            writeTools(json, prompt);
            writeThinkingBlock(json, thinkingTokens, thinkingType, thinkingDisplay);
            writeOutputConfig(json, prompt);

            json.writeEndObject();
        }
        return writer.toString();
    }

    private static void writeThinkingBlock(JsonGenerator json, Optional<Integer> thinkingTokens,
                                            Optional<String> thinkingType, Optional<String> thinkingDisplay) {
        if (thinkingTokens.isEmpty() && thinkingType.isEmpty()) {
            return;
        }
        // Without an explicit type, a token budget produces type "enabled". With type "adaptive",
        // any budget is dropped. For example, 2000 tokens and no type give
        // {"type":"enabled","budget_tokens":2000}, while type "adaptive" with 2000 tokens gives
        // {"type":"adaptive"}.
        var type = thinkingType.orElse("enabled");
        json.writeObjectPropertyStart("thinking");
        json.writeStringProperty("type", type);
        if (!"adaptive".equals(type) && thinkingTokens.isPresent()) {
            json.writeNumberProperty("budget_tokens", thinkingTokens.get());
        }
        if (thinkingDisplay.isPresent()) {
            json.writeStringProperty("display", thinkingDisplay.get());
        }
        json.writeEndObject();
    }

    private static void writeMetadata(JsonGenerator json, ChatPrompt prompt) {
        var userId = prompt.getStringProperty("user");
        if (userId.isEmpty()) {
            return;
        }
        json.writeObjectPropertyStart("metadata");
        json.writeStringProperty("user_id", userId.get());
        json.writeEndObject();
    }

    private static void writeSystem(JsonGenerator json, List<Message> messages) {
        // All system messages are concatenated in order and separated by a blank line, so "A" and
        // "B" become "A\n\nB". An empty result, whether from no system messages or only empty
        // ones, leaves the field out.
        var system = messages.stream()
                .filter(Message::isSystem)
                .map(Message::getContent)
                .collect(Collectors.joining("\n\n"));
        if (!system.isEmpty()) {
            json.writeStringProperty("system", system);
        }
    }

    private static void writeMessages(JsonGenerator json, List<Message> messages) {
        // An empty list writes no "messages" property. A list holding only system messages still
        // writes an empty array.
        if (messages.isEmpty()) {
            return;
        }
        json.writeArrayPropertyStart("messages");
        for (var message : messages) {
            if (message.isSystem()) {
                continue;
            }
            json.writeStartObject();
            json.writeStringProperty("role", message.getRole().getCode());
            // Messages whose content is text are sent in the short form, with a plain string as
            // content. Every other message gets an array of typed blocks.
            if (message.isContent(TextContent.class)) {
                json.writeStringProperty("content", message.getContent());
            } else {
                writeMessageContents(json, message.getContents());
            }
            json.writeEndObject();
        }
        json.writeEndArray();
    }

    /**
     * Content blocks are written in list order. ReasoningContent produces no block, and an
     * unrecognised content class raises IllegalArgumentException.
     */
    private static void writeMessageContents(JsonGenerator json, List<MessageContent> contents) {
        json.writeArrayPropertyStart("content");
        for (var content : contents) {
            if (content instanceof TextContent textContent) {
                writeTextContent(json, textContent);
            } else if (content instanceof ReasoningContent) {
                // Skip reasoning content - not sent back to the API
            } else if (content instanceof ImageContent imageContent) {
                writeImageContent(json, imageContent);
            } else if (content instanceof FileContent fileContent) {
                writeFileContent(json, fileContent);
            } else if (content instanceof ToolCallsContent toolCallsContent) {
                writeToolCallsContent(json, toolCallsContent);
            } else if (content instanceof ToolResultContent toolResultContent) {
                writeToolResultContent(json, toolResultContent);
            } else {
                throw new IllegalArgumentException("Unsupported message content type: %s".formatted(content.getClass().getSimpleName()));
            }
        }
        json.writeEndArray();
    }

    private static void writeTextContent(JsonGenerator json, TextContent content) {
        json.writeStartObject();
        json.writeStringProperty("type", "text");
        json.writeStringProperty("text", content.getText());
        json.writeEndObject();
    }

    private static void writeImageContent(JsonGenerator json, ImageContent content) {
        json.writeStartObject();
        json.writeStringProperty("type", "image");
        json.writeObjectPropertyStart("source");
        json.writeStringProperty("type", "base64");
        json.writeStringProperty("media_type", content.getData().mimeType());
        // Image bytes are sent inline as base64, labelled with the MIME type stored alongside
        // them.
        json.writeStringProperty("data", Base64.getEncoder().encodeToString(content.getData().data()));
        json.writeEndObject();
        json.writeEndObject();
    }

    private static void writeFileContent(JsonGenerator json, FileContent content) {
        json.writeStartObject();
        json.writeStringProperty("type", "document");
        // Files are sent as "document" blocks. The file name becomes the title, and the bytes are
        // base64-encoded just as images are.
        json.writeStringProperty("title", content.getData().fileName());
        json.writeObjectPropertyStart("source");
        json.writeStringProperty("type", "base64");
        json.writeStringProperty("media_type", content.getData().mimeType());
        json.writeStringProperty("data", Base64.getEncoder().encodeToString(content.getData().data()));
        json.writeEndObject();
        json.writeEndObject();
    }


    private static void writeToolCallsContent(JsonGenerator json, ToolCallsContent toolCallsContent) {
        // Each function call becomes its own tool_use block, so one ToolCallsContent can add
        // several entries to the surrounding content array.
        for (var functionCall : toolCallsContent.getFunctionCalls()) {
            json.writeStartObject();
            json.writeStringProperty("type", "tool_use");
            json.writeStringProperty("id", functionCall.getToolCallId());
            json.writeStringProperty("name", functionCall.getFunctionName());
            json.writeName("input");
            // The argument string is inserted unescaped as the "input" value, so it must already
            // be a valid JSON value. Null or blank arguments are replaced by an empty object.
            if (functionCall.getArgumentData() != null && !functionCall.getArgumentData().isBlank()) {
                json.writeRawValue(functionCall.getArgumentData());
            } else {
                json.writeStartObject();
                json.writeEndObject();
            }
            json.writeEndObject();
        }
    }


    private static void writeToolResultContent(JsonGenerator json, ToolResultContent toolResultContent) {
        json.writeStartObject();
        json.writeStringProperty("type", "tool_result");
        json.writeStringProperty("tool_use_id", toolResultContent.getToolUseId());
        var resultContents = toolResultContent.getContents();
        // A result consisting of exactly one text item is written as a plain string. Any other
        // result, including an empty one, goes through writeMessageContents, which nests a
        // "content" array of blocks inside the tool_result.
        if (resultContents.size() == 1 && resultContents.getFirst() instanceof TextContent text) {
            json.writeStringProperty("content", text.getText());
        } else {
            writeMessageContents(json, resultContents);
        }
        json.writeEndObject();
    }

    private static void writeTools(JsonGenerator json, ChatPrompt prompt) {
        // With no functions on the prompt, the "tools" property is omitted entirely.
        if (prompt.functions().isEmpty()) {
            return;
        }
        json.writeArrayPropertyStart("tools");
        writeFunctionTools(json, prompt);
        json.writeEndArray();
    }

    private static void writeFunctionTools(JsonGenerator json, ChatPrompt prompt) {
        for (var function : prompt.functions()) {
            json.writeStartObject();
            json.writeStringProperty("name", function.getFunctionName());
            var description = function.getDescription().orElse(null);
            if (description != null) {
                json.writeStringProperty("description", description);
            }
            json.writeName("input_schema");
            // The function writes its own schema straight into the generator, right after the
            // "input_schema" name, so it must emit exactly one JSON value.
            function.generateJsonSchema(json);
            json.writeEndObject();
        }
    }

    private static void writeOutputConfig(JsonGenerator json, ChatPrompt prompt) {
        var spec = prompt.responseFormat().orElse(null);
        var effort = prompt.getStringProperty("anthropic-output-effort");
        // output_config appears only when a response format or an effort setting exists. Either
        // can be present without the other.
        if (spec == null && effort.isEmpty()) {
            return;
        }
        json.writeObjectPropertyStart("output_config");
        if (spec != null) {
            // A response format is expressed as a "json_schema" format whose schema is generated
            // by the spec object itself.
            json.writeObjectPropertyStart("format");
            json.writeStringProperty("type", "json_schema");
            json.writeName("schema");
            spec.generateJsonSchema(json);
            json.writeEndObject();
        }
        if (effort.isPresent()) {
            json.writeStringProperty("effort", effort.get());
        }
        json.writeEndObject();
    }

    private static void writeStopSequences(JsonGenerator json, List<String> stops) {
        // An empty stop list leaves "stop_sequences" out of the body rather than sending an empty
        // array.
        if (stops.isEmpty()) {
            return;
        }
        json.writeArrayPropertyStart("stop_sequences");
        for (var stop : stops) {
            json.writeString(stop);
        }
        json.writeEndArray();
    }

}
