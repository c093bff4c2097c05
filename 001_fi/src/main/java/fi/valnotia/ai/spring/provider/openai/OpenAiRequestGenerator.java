/*
 * Turns provider-neutral prompts into OpenAI request bodies. Completion, chat, image-generation
 * and message prompts become pretty-printed JSON, written through a Jackson generator into a
 * StringWriter; image variations and file uploads become multipart bodies. Each public generate
 * method writes its fixed properties and then calls private writers in a set order, which fixes
 * the property order in the output. Each writer skips its property when its input is empty. For
 * chat messages, tool results are lifted out into separate tool-role entries placed ahead of the
 * rest of each message.
 */
package fi.valnotia.ai.spring.provider.openai;

import static fi.valnotia.ai.spring.provider.openai.OpenAiRequestParameters.BACKGROUND;
import static fi.valnotia.ai.spring.provider.openai.OpenAiRequestParameters.COUNT;
import static fi.valnotia.ai.spring.provider.openai.OpenAiRequestParameters.FREQUENCY_PENALTY;
import static fi.valnotia.ai.spring.provider.openai.OpenAiRequestParameters.MAX_TOKENS;
import static fi.valnotia.ai.spring.provider.openai.OpenAiRequestParameters.MODEL;
import static fi.valnotia.ai.spring.provider.openai.OpenAiRequestParameters.MODERATION;
import static fi.valnotia.ai.spring.provider.openai.OpenAiRequestParameters.OUTPUT_FORMAT;
import static fi.valnotia.ai.spring.provider.openai.OpenAiRequestParameters.PRESENCE_PENALTY;
import static fi.valnotia.ai.spring.provider.openai.OpenAiRequestParameters.QUALITY;
import static fi.valnotia.ai.spring.provider.openai.OpenAiRequestParameters.REASONING_EFFORT;
import static fi.valnotia.ai.spring.provider.openai.OpenAiRequestParameters.RESPONSE_FORMAT;
import static fi.valnotia.ai.spring.provider.openai.OpenAiRequestParameters.SIZE;
import static fi.valnotia.ai.spring.provider.openai.OpenAiRequestParameters.STREAM;
import static fi.valnotia.ai.spring.provider.openai.OpenAiRequestParameters.STYLE;
import static fi.valnotia.ai.spring.provider.openai.OpenAiRequestParameters.TEMPERATURE;
import static fi.valnotia.ai.spring.provider.openai.OpenAiRequestParameters.TOOL_CHOICE;
import static fi.valnotia.ai.spring.provider.openai.OpenAiRequestParameters.TOP_P;
import static fi.valnotia.ai.spring.provider.openai.OpenAiRequestParameters.USER;

import fi.valnotia.ai.spring.chat.FunctionCall;
import fi.valnotia.ai.spring.chat.function.FunctionSpec;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.chat.prompt.content.AudioContent;
import fi.valnotia.ai.spring.chat.prompt.content.FileContent;
import fi.valnotia.ai.spring.chat.prompt.content.ImageContent;
import fi.valnotia.ai.spring.chat.prompt.content.TextContent;
import fi.valnotia.ai.spring.chat.prompt.content.ToolCallsContent;
import fi.valnotia.ai.spring.chat.prompt.content.ToolResultContent;
import fi.valnotia.ai.spring.completion.prompt.CompletionPrompt;
import fi.valnotia.ai.spring.file.AiFile;
import fi.valnotia.ai.spring.image.prompt.ImageGenerationPrompt;
import fi.valnotia.ai.spring.image.prompt.ImageVariationPrompt;
import fi.valnotia.ai.spring.json.JsonSpec;
import fi.valnotia.ai.spring.prompt.Prompt;
import fi.valnotia.ai.spring.util.Json;
import fi.valnotia.ai.spring.util.MultiPartBodyPublisher;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;

public class OpenAiRequestGenerator {

    private OpenAiRequestGenerator() {
        // Not used
    }

    /**
     * Builds the completion body, where stream is always false, followed by the prompt, sampling
     * parameters, stop list and logit bias. The string is read only after the try block because
     * closing the generator flushes its buffered output into the writer.
     */
    public static String generate(CompletionPrompt prompt) {
        StringWriter writer = new StringWriter();
        try (JsonGenerator json = Json.JSON_MAPPER
                .writerWithDefaultPrettyPrinter()
                .createGenerator(writer)) {
            json.writeStartObject();
            json.writeStringProperty(MODEL, prompt.model().name());
            json.writeBooleanProperty(STREAM, false);
            writePrompt(json, prompt.prompt());
            writeMetaProperties(json, prompt);
            writeStopLists(json, prompt.stopList());
            writeLogitBias(json, prompt.logitBias());
            json.writeEndObject();

        }
        return writer.toString();
    }

    /**
     * Builds the chat body. The 'use-developer-message' boolean property, false when absent,
     * decides whether system messages are sent with the developer role. Streaming, reasoning
     * effort, sampling, response format, tools and tool choice are written in that order.
     */
    public static String generate(ChatPrompt prompt) {
        StringWriter writer = new StringWriter();
        try (JsonGenerator json = Json.JSON_MAPPER
                .writerWithDefaultPrettyPrinter()
                .createGenerator(writer)) {

            json.writeStartObject();
            json.writeStringProperty(MODEL, prompt.model().name());

            writeStreamingProperties(prompt, json);
            writeMessages(json, prompt.messages(), prompt.getBooleanProperty("use-developer-message").orElse(false));
            Json.writeStringProperty(json, prompt, REASONING_EFFORT);
            writeMetaProperties(json, prompt);
            writeResponseFormat(json, prompt);
            writeTools(json, prompt);
            writeToolChoice(json, prompt);
            writeStopLists(json, prompt.stopList());
            writeLogitBias(json, prompt.logitBias());
            json.writeEndObject();
        }
        return writer.toString();
    }

    /**
     * Reads the stream flag from the prompt's properties, defaulting to false, and always writes
     * it. Only a streaming request also asks for token usage through stream_options.include_usage.
     */
    private static void writeStreamingProperties(ChatPrompt prompt, JsonGenerator json) throws JacksonException {
        boolean streaming = (boolean) prompt.getBooleanProperty(STREAM).orElse(false);
        json.writeBooleanProperty(STREAM, streaming);
        if (streaming) {
            json.writeObjectPropertyStart("stream_options");
            json.writeBooleanProperty("include_usage", true);
            json.writeEndObject();
        }
    }

    /**
     * Builds the image-generation body: model and prompt are always written, and the optional
     * image parameters follow them.
     */
    public static String generate(ImageGenerationPrompt prompt) {
        StringWriter writer = new StringWriter();
        try (JsonGenerator json = Json.JSON_MAPPER
                .writerWithDefaultPrettyPrinter()
                .createGenerator(writer)) {

            json.writeStartObject();
            json.writeStringProperty(MODEL, prompt.model().name());
            json.writeStringProperty("prompt", prompt.prompt());
            writeImageGenerationParameters(json, prompt);
            json.writeEndObject();
        }
        return writer.toString();
    }

    /**
     * Builds the multipart form for image variations. More than one image is sent under the
     * repeated field 'image[]', exactly one under 'image', and an empty list adds no image part.
     * Optional parameters are read as strings and added only when present, so COUNT goes out as
     * text here rather than as the integer written in the JSON image body.
     */
    public static MultiPartBodyPublisher generate(ImageVariationPrompt prompt) {
        MultiPartBodyPublisher publisher = new MultiPartBodyPublisher()
                .addPart("prompt", prompt.prompt())
                .addPart("model", prompt.model().name());
        if (prompt.images().size() > 1) {
            prompt.images().forEach(img -> publisher.addPart("image[]", img));
        }
        else {
            prompt.images().forEach(img -> publisher.addPart("image", img));
        }
        prompt.getStringProperty(RESPONSE_FORMAT).ifPresent(s -> publisher.addPart(RESPONSE_FORMAT, s));
        prompt.getStringProperty(BACKGROUND).ifPresent(s -> publisher.addPart(BACKGROUND, s));
        prompt.getStringProperty(SIZE).ifPresent(s -> publisher.addPart(SIZE, s));
        prompt.getStringProperty(COUNT).ifPresent(c -> publisher.addPart(COUNT, c));
        prompt.getStringProperty(QUALITY).ifPresent(q -> publisher.addPart(QUALITY, q));
        return publisher;
    }

    /**
     * Builds the upload form for a file: a fixed purpose of 'assistants' and the file itself as
     * the 'file' part.
     */
    public static MultiPartBodyPublisher generate(AiFile file) {
        MultiPartBodyPublisher publisher = new MultiPartBodyPublisher()
                .addPart("purpose", "assistants")
                .addPart("file", file);
        return publisher;
    }

    /**
     * Only the role code and getContent are written for a single message; the structured contents
     * that writeMessage handles are not read here.
     */
    public static String generate(Message message) {
        StringWriter writer = new StringWriter();
        try (JsonGenerator json = Json.JSON_MAPPER
                .writerWithDefaultPrettyPrinter()
                .createGenerator(writer)) {
            json.writeStartObject();
            json.writeStringProperty("role", message.getRole().getCode());
            json.writeStringProperty("content", message.getContent());
            json.writeEndObject();
        }
        return writer.toString();
    }

    /**
     * Wraps a message list in an object with a 'messages' array. Developer-role mapping is off, so
     * system messages keep their own role code.
     */
    public static String generate(List<Message> messages) {
        StringWriter writer = new StringWriter();
        try (JsonGenerator json = Json.JSON_MAPPER
                .writerWithDefaultPrettyPrinter()
                .createGenerator(writer)) {
            json.writeStartObject();
            writeMessages(json, messages);
            json.writeEndObject();
        }
        return writer.toString();
    }

    /**
     * An empty prompt leaves out the property entirely instead of sending an empty string.
     */
    private static void writePrompt(JsonGenerator json, String prompt) throws JacksonException {
        if (prompt.isEmpty()) {
            return;
        }
        json.writeStringProperty("prompt", prompt);
    }

    /**
     * Writes the messages array, or nothing when the list is empty. For each message, every
     * ToolResultContent is first written as its own tool-role entry, and the message itself is
     * written only if it still has other contents. Contents [result A, result B, text] give two
     * tool entries, then one message carrying the text. Contents holding only results give just
     * the tool entries. A message with no contents is dropped, since 0 < 0 is false.
     */
    private static void writeMessages(JsonGenerator json, List<Message> messages, boolean useDeveloperMessage) throws JacksonException {
        if (messages.isEmpty()) {
            return;
        }
        json.writeArrayPropertyStart("messages");
        for (Message message : messages) {
            List<ToolResultContent> toolResults = message.getContents().stream()
                    .filter(ToolResultContent.class::isInstance)
                    .map(ToolResultContent.class::cast)
                    .toList();
            for (ToolResultContent toolResult : toolResults) {
                writeToolResult(json, toolResult);
            }
            if (toolResults.size() < message.getContents().size()) {
                writeMessage(json, message, useDeveloperMessage);
            }
        }
        json.writeEndArray();
    }

    private static void writeMessages(JsonGenerator json, List<Message> messages) throws JacksonException {
        writeMessages(json, messages, false);
    }

    /**
     * A message entry carries its role, then any text or media content, then any tool calls.
     * Either of the last two may be absent, so a turn with only tool calls has no content
     * property.
     */
    private static void writeMessage(JsonGenerator json, Message message, boolean useDeveloperMessage) throws JacksonException {
        json.writeStartObject();
        json.writeStringProperty(
            "role",
            inferRole(message.getRole(), useDeveloperMessage));
        writeMessageContents(json, message.getContents());
        writeToolCalls(json, message.getContents());
        json.writeEndObject();
    }

    /**
     * Only SYSTEM is remapped, and only when the flag is set; every other role, and SYSTEM without
     * the flag, uses its own code.
     */
    private static String inferRole(Message.Role role, boolean useDeveloperMessage) {
        return useDeveloperMessage && role == Message.Role.SYSTEM ?
            "developer" : role.getCode();
    }

    /**
     * Keeps only text, image, audio and file parts. A lone TextContent is sent as a plain content
     * string through getText. Any other mix, including a single non-text part or several text
     * parts, becomes an array of typed parts, where text is written with asText.
     */
    private static void writeMessageContents(JsonGenerator json, List<MessageContent> contents) throws JacksonException {
        List<MessageContent> filtered = filter(
                contents,
                TextContent.class,
                ImageContent.class,
                AudioContent.class,
                FileContent.class);
        if (filtered.isEmpty()) {
            return;
        }
        if (filtered.size() == 1 && filtered.getFirst() instanceof TextContent t) {
            json.writeStringProperty("content", t.getText());
        }
        else {
            json.writeArrayPropertyStart("content");
            for (MessageContent content : filtered) {
                switch (content) {
                    case TextContent textContent -> writeTextContent(json, textContent);
                    case ImageContent imageContent -> writeImageContent(json, imageContent);
                    case AudioContent audioContent -> writeAudioContent(json, audioContent);
                    case FileContent fileContent -> writeFileContent(json, fileContent);
                    case null, default -> {}
                }
            }
            json.writeEndArray();
        }
    }

    /**
     * Flattens the function calls of every ToolCallsContent in the message into one tool_calls
     * array, and skips the property when there are none. Arguments are written as the string from
     * getArgumentData, not as a nested JSON object.
     */
    private static void writeToolCalls(JsonGenerator json, List<MessageContent> contents) throws JacksonException {
        List<? extends FunctionCall> functionCalls = contents.stream()
                .filter(ToolCallsContent.class::isInstance)
                .map(ToolCallsContent.class::cast)
                .map(ToolCallsContent::getFunctionCalls)
                .flatMap(Collection::stream).toList();
        if (functionCalls.isEmpty()) {
            return;
        }
        json.writeArrayPropertyStart("tool_calls");
        for (FunctionCall functionCall : functionCalls) {
            json.writeStartObject();
            json.writeStringProperty("id", functionCall.getToolCallId());
            json.writeStringProperty("type", "function");
            json.writeObjectPropertyStart("function");
            json.writeStringProperty("name", functionCall.getFunctionName());
            json.writeStringProperty("arguments", functionCall.getArgumentData());
            json.writeEndObject();
            json.writeEndObject();
        }
        json.writeEndArray();
    }

    /**
     * Matches on the exact runtime class through getClass, so an instance of a subclass of a
     * listed type is filtered out.
     */
    private static List<MessageContent> filter(List<MessageContent> contents, Class<?>... types) {
        Set<Class<?>> typeSet = new HashSet<>(Arrays.asList(types));
        return contents.stream().filter(c -> typeSet.contains(c.getClass())).toList();
    }

    private static void writeTextContent(JsonGenerator json, TextContent content) throws JacksonException {
        json.writeStartObject();
        json.writeStringProperty("type", "text");
        json.writeStringProperty("text", content.asText());
        json.writeEndObject();
    }

    /**
     * Inlines the image as a data URL: MIME type image/png with bytes B gives
     * 'data:image/png;base64,' followed by the Base64 of B.
     */
    private static void writeImageContent(JsonGenerator json, ImageContent content) throws JacksonException {
        json.writeStartObject();
        json.writeStringProperty("type", "image_url");
        json.writeObjectPropertyStart("image_url");
        json.writeStringProperty(
                "url", "data:" + content.getData().mimeType() +
                ";base64," + Base64.getEncoder().encodeToString(content.getData().data()));
        json.writeEndObject();
        json.writeEndObject();
    }

    /**
     * Audio is sent as plain Base64 with no data-URL prefix. The format is the filename extension
     * in lowercase, so 'clip.WAV' gives 'wav', and a name without a dot gives an empty format.
     */
    private static void writeAudioContent(JsonGenerator json, AudioContent content) throws JacksonException {
        json.writeStartObject();
        json.writeStringProperty("type", "input_audio");
        json.writeObjectPropertyStart("input_audio");
        json.writeStringProperty(
                "data", Base64.getEncoder().encodeToString(content.getData().data()));
        json.writeStringProperty(
                "format", FilenameUtils.getExtension(content.getData().fileName()).toLowerCase());
        json.writeEndObject();
        json.writeEndObject();
    }

    /**
     * Files use the same data-URL form as images and also send the file name.
     */
    private static void writeFileContent(JsonGenerator json, FileContent content) throws JacksonException {
        json.writeStartObject();
        json.writeStringProperty("type", "file");
        json.writeObjectPropertyStart("file");
        json.writeStringProperty(
                "file_data",
                "data:" + content.getData().mimeType() +
                        ";base64," + Base64.getEncoder().encodeToString(content.getData().data()));
        json.writeStringProperty(
                "filename", content.getData().fileName());
        json.writeEndObject();
        json.writeEndObject();
    }

    /**
     * Each tool result is a standalone tool-role entry that points back to its call through the id
     * from getToolUseId.
     */
    private static void writeToolResult(JsonGenerator json, ToolResultContent content) throws JacksonException {
        json.writeStartObject();
        json.writeStringProperty("role", "tool");
        json.writeStringProperty("tool_call_id", content.getToolUseId());
        json.writeStringProperty("content", content.getContent());
        json.writeEndObject();
    }

    /**
     * Sampling and user settings shared by the completion and chat bodies. Each is looked up in
     * the prompt's properties under its wire name and written by the Json helpers.
     */
    private static void writeMetaProperties(JsonGenerator json, Prompt prompt) throws JacksonException {
        Json.writeDoubleProperty(json, prompt, TEMPERATURE);
        Json.writeDoubleProperty(json, prompt, TOP_P);
        Json.writeDoubleProperty(json, prompt, PRESENCE_PENALTY);
        Json.writeDoubleProperty(json, prompt, FREQUENCY_PENALTY);
        Json.writeIntegerProperty(json, prompt, MAX_TOKENS);
        Json.writeStringProperty(json, prompt, USER);
    }

    /**
     * Image-generation options, each read under its wire name; unlike the multipart variation
     * form, COUNT is written as an integer here.
     */
    private static void writeImageGenerationParameters(JsonGenerator json, ImageGenerationPrompt prompt) throws JacksonException {
        Json.writeStringProperty(json, prompt, BACKGROUND);
        Json.writeStringProperty(json, prompt, MODERATION);
        Json.writeIntegerProperty(json, prompt, COUNT);
        Json.writeStringProperty(json, prompt, OUTPUT_FORMAT);
        Json.writeStringProperty(json, prompt, QUALITY);
        Json.writeStringProperty(json, prompt, SIZE);
        Json.writeStringProperty(json, prompt, STYLE);
        Json.writeStringProperty(json, prompt, RESPONSE_FORMAT);
    }
    /**
     * A JsonSpec from responseFormat takes precedence over the plain response_format string
     * property, which is then ignored. With a spec, the schema is named after the spec's simple
     * class name, marked strict only when validity is required, and written by the spec itself
     * right after the 'schema' name. Without a spec, a property value V yields {'type': V}. With
     * neither, nothing is written.
     */
    private static void writeResponseFormat(JsonGenerator json, ChatPrompt prompt) throws JacksonException {
        JsonSpec<?> spec = prompt.responseFormat().orElse(null);
        Optional<String> responseFormat = prompt.getStringProperty(RESPONSE_FORMAT);
        if (spec != null) {
            json.writeObjectPropertyStart(RESPONSE_FORMAT);
            json.writeStringProperty("type", "json_schema");
            json.writeObjectPropertyStart("json_schema");
            json.writeStringProperty("name", spec.getClass().getSimpleName());
            if (spec.isValidityRequired()) {
                json.writeBooleanProperty("strict", true);
            }
            String description = spec.getDescription().orElse(null);
            if (description != null) {
                json.writeStringProperty("description", description);
            }
            json.writeName("schema");
            spec.generateJsonSchema(json);
            json.writeEndObject();
            json.writeEndObject();
        }
        else if (responseFormat.isPresent()) {
            json.writeObjectPropertyStart(RESPONSE_FORMAT);
            json.writeStringProperty("type", responseFormat.get());
            json.writeEndObject();
        }
    }

    /**
     * The tools array appears only when the prompt declares functions.
     */
    private static void writeTools(JsonGenerator json, ChatPrompt prompt) throws JacksonException {
        if (prompt.functions().isEmpty()) {
            return;
        }
        json.writeArrayPropertyStart("tools");
        writeFunctionTools(json, prompt);
        json.writeEndArray();
    }

    private static void writeFunctionTools(JsonGenerator json, ChatPrompt prompt) throws JacksonException {
        // Each function becomes a function-type tool. Title and description are optional, and
        // strict appears only when required. The spec writes its own parameter schema after the
        // 'parameters' name, so it must leave the generator at the same nesting depth for the two
        // closing calls below to match.
        for (FunctionSpec<?> function : prompt.functions()) {
            json.writeStartObject();
            json.writeStringProperty("type", "function");
            json.writeName("function");
            json.writeStartObject();
            json.writeStringProperty("name", function.getFunctionName());
            String title = function.getTitle().orElse(null);
            if (title != null) {
                json.writeStringProperty("title", title);
            }
            String description = function.getDescription().orElse(null);
            if (description != null) {
                json.writeStringProperty("description", description);
            }
            if (function.isStrictValidityRequired()) {
                json.writeBooleanProperty("strict", true);
            }
            json.writeName("parameters");
            function.generateJsonSchema(json);
            json.writeEndObject(); // "function"
            json.writeEndObject();
        }
    }

    /**
     * With no required function, tool_choice comes from the prompt's string property of the same
     * name. A required function overrides that property and forces a call to that function by
     * name.
     */
    private static void writeToolChoice(JsonGenerator json, ChatPrompt prompt) throws JacksonException {
        if (prompt.requiredFunction().isEmpty()) {
            Json.writeStringProperty(json, prompt, TOOL_CHOICE);
        }
        else {
            json.writeObjectPropertyStart(TOOL_CHOICE);
            json.writeStringProperty("type", "function");
            json.writeObjectPropertyStart("function");
            json.writeStringProperty(
                    "name",
                    prompt.requiredFunction().get().getFunctionName());
            json.writeEndObject();
            json.writeEndObject();
        }
    }

    /**
     * Stop sequences go out as a JSON array, and the property is left out when the list is empty.
     */
    private static void writeStopLists(JsonGenerator json, List<String> stops) throws JacksonException {
        if (stops.isEmpty()) {
            return;
        }
        json.writeArrayPropertyStart("stop");
        for (String stop : stops) {
            json.writeString(stop);
        }
        json.writeEndArray();
    }

    /**
     * JSON object keys must be strings, so token ids are written as decimal text: the map {42: -5}
     * becomes 'logit_bias': {'42': -5}. An empty map writes nothing.
     */
    private static void writeLogitBias(JsonGenerator json, Map<Integer, Integer> logitBias) throws JacksonException {
        if (logitBias.isEmpty()) {
            return;
        }
        json.writeObjectPropertyStart("logit_bias");
        for (Map.Entry<Integer, Integer> entry : logitBias.entrySet()) {
            json.writeNumberProperty(Integer.toString(entry.getKey()), entry.getValue());
        }
        json.writeEndObject();
    }
}
