/*
 * Reads a Message back from JSON by first buffering the whole object as a tree, then taking its
 * role code and its "content" property, and turning each content element into a MessageContent.
 * Each element's kind comes from an explicit "type" code, using the same Type enum that
 * MessageSerializer writes, or is deduced from the properties that older elements without "type"
 * carry. Image data, file data and function calls are bound through the parser's read context.
 * Tool results recurse into the same per-element parsing for their nested content.
 */
package fi.valnotia.ai.spring.serialization;

import com.fasterxml.jackson.annotation.JsonProperty;

import fi.valnotia.ai.spring.chat.FunctionCall;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.chat.prompt.content.FileContent;
import fi.valnotia.ai.spring.chat.prompt.content.ImageContent;
import fi.valnotia.ai.spring.chat.prompt.content.TextContent;
import fi.valnotia.ai.spring.chat.prompt.content.ToolCallsContent;
import fi.valnotia.ai.spring.chat.prompt.content.ToolResultContent;
import fi.valnotia.ai.spring.file.AiFile;

import java.util.ArrayList;
import java.util.List;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.core.ObjectReadContext;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.deser.std.StdDeserializer;

/**
 * Turns each JSON content element into one MessageContent, accepting both the typed form written
 * by MessageSerializer and the older untyped forms.
 */
public class MessageDeserializer extends StdDeserializer<Message> {

    public MessageDeserializer() {
        super(Message.class);
    }

    @Override
    public Message deserialize(JsonParser parser, DeserializationContext deserializationContext) throws JacksonException {
        final ObjectReadContext context = parser.objectReadContext();

        // Parse whole message from JSON node
        final JsonNode node = context.readTree(parser);

        // The "role" property must be present; its code is mapped by Message.Role.of.
        final String roleCode = node.get("role").stringValue();
        final Message.Role role = Message.Role.of(roleCode);

        final List<MessageContent> contentList = new ArrayList<>();

        final JsonNode contentNode = node.get("content");
        // Accepts either an array or a single value: {"role":"user","content":"hi"} gives a
        // one-element list holding TextContent "hi", while "content":[] gives an empty list.
        if (contentNode.isArray()) {
            for(JsonNode contentElement : contentNode) {
                final MessageContent content = parseMessageContent(contentElement, context);
                contentList.add(content);
            }
        } else {
            final MessageContent content = parseMessageContent(contentNode, context);
            contentList.add(content);
        }

        return new Message(role, contentList);
    }

    /**
     * Shared by the top-level loop and parseToolResultContent. The switch covers all five Type
     * constants, so adding a constant will not compile until it is handled here.
     */
    private MessageContent parseMessageContent(JsonNode node, ObjectReadContext context) throws JacksonException {
        final MessageContent content;

        final MessageSerializer.Type type = readContentType(node);

        content = switch (type) {
            case TEXT -> parseTextContent(node);
            case IMAGE ->  parseImageContent(node, context);
            case FILE -> parseFileContent(node, context);
            case TOOL_CALLS -> parseToolCallsContent(node, context);
            case TOOL_RESULT -> parseToolResultContent(node, context);
        };

        return content;
    }

    /**
     * The order of checks decides ambiguous input. An explicit "type" always wins. Otherwise
     * "text" is checked before "data", and it uses has, so {"text":null} still counts as text.
     * Because untyped {"data":{...}} maps to IMAGE, FILE can only be reached through an explicit
     * "type":"file".
     */
    private static MessageSerializer.Type readContentType(JsonNode node) {
        if (node.hasNonNull("type")) {
            // "type" is present ok
            return MessageSerializer.Type.of(node.get("type").stringValue());
        } else if (node.isString()) {
            // Old naked text string content
            return MessageSerializer.Type.TEXT;
        } else if (node.has("text")) {
            // Old text content (without "type")
            return MessageSerializer.Type.TEXT;
        } else if (node.has("data")) {
            // Old image content
            return MessageSerializer.Type.IMAGE;
        } else if (node.hasNonNull("functionCalls")) {
            // Old tool call content
            return MessageSerializer.Type.TOOL_CALLS;
        } else if (node.hasNonNull("toolUseId")) {
            // Old tool result content
            return MessageSerializer.Type.TOOL_RESULT;
        } else {
            // The message includes the pretty-printed node, so the rejected element can be seen in
            // the failure.
            throw new IllegalArgumentException("Unable to deduce content type for node:\n" + node.toPrettyString());
        }
    }

    private static TextContent parseTextContent(JsonNode node) {
        final String text;
        // A bare JSON string such as "hello" becomes TextContent("hello").
        if (node.isString()) {
            // Old version allowed naked strings in content
            text = node.stringValue();
        } else {
            final JsonNode textNode = node.get("text");
            text = textNode.stringValue();
        }

        return new TextContent(text);
    }

    private static ImageContent parseImageContent(JsonNode node, ObjectReadContext context) throws JacksonException {
        final JsonNode dataNode = node.get("data");
        // The data subtree is replayed as tokens, so AiFile is bound by whatever deserializer the
        // read context has configured for it.
        final AiFile aiFile = context.readValue(context.treeAsTokens(dataNode), AiFile.class);
        return new ImageContent(aiFile);
    }

    private static FileContent parseFileContent(JsonNode node, ObjectReadContext context) throws JacksonException {
        final JsonNode dataNode = node.get("data");
        final AiFile aiFile = context.readValue(context.treeAsTokens(dataNode), AiFile.class);

        return new FileContent(aiFile);
    }

    private static ToolCallsContent parseToolCallsContent(JsonNode node, ObjectReadContext context) throws JacksonException {
        final JsonNode functionCallsNode = node.get("functionCalls");
        // Each element is bound to SimpleFunctionCall, because FunctionCall is an interface and
        // needs a concrete class to deserialize into.
        if (!functionCallsNode.isArray()) {
            throw new IllegalArgumentException("functionCalls must be an array");
        }

        final List<FunctionCall> functionCalls = new ArrayList<>();
        for (JsonNode functionCallNode : functionCallsNode) {
            final FunctionCall f = context.readValue(context.treeAsTokens(functionCallNode), SimpleFunctionCall.class);
            functionCalls.add(f);
        }

        return new ToolCallsContent(functionCalls);
    }

    /**
     * Not static because it calls parseMessageContent. Nested elements may be of any content type,
     * including further tool results.
     */
    private ToolResultContent parseToolResultContent(JsonNode node, ObjectReadContext context) throws JacksonException {
        final String toolUseId = node.get("toolUseId").stringValue();

        final JsonNode contentNode = node.get("content");
        if (!contentNode.isArray()) {
            throw new IllegalArgumentException("content must be an array");
        }

        final List<MessageContent> contents = new ArrayList<>();
        for (JsonNode messageNode : contentNode) {
            contents.add(parseMessageContent(messageNode, context));
        }

        return new ToolResultContent(toolUseId, contents);
    }

    /**
     * Binds the JSON properties "functionName", "argumentData" and "toolCallId". The explicit
     * accessors implement FunctionCall's getters.
     */
    private record SimpleFunctionCall(
            @JsonProperty("functionName")
            String getFunctionName,

            @JsonProperty("argumentData")
            String getArgumentData,

            @JsonProperty("toolCallId")
            String getToolCallId
    ) implements FunctionCall {

        @Override
        @JsonProperty("functionName")
        public String getFunctionName() {
            return getFunctionName;
        }

        @Override
        @JsonProperty("argumentData")
        public String getArgumentData() {
            return getArgumentData;
        }

        @Override
        @JsonProperty("toolCallId")
        public String getToolCallId() {
            return getToolCallId;
        }
    }
}
