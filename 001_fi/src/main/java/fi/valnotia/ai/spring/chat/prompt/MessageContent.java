/*
 * Interface for the parts of a message, each of which must give a text form through asText, plus
 * static factories that build each content kind from its raw value so callers need not name the
 * concrete classes. Every factory but the toolResult pair passes its argument straight to the
 * matching constructor.
 */
package fi.valnotia.ai.spring.chat.prompt;

import fi.valnotia.ai.spring.chat.FunctionCall;
import fi.valnotia.ai.spring.chat.prompt.content.FileContent;
import fi.valnotia.ai.spring.chat.prompt.content.ImageContent;
import fi.valnotia.ai.spring.chat.prompt.content.ReasoningContent;
import fi.valnotia.ai.spring.chat.prompt.content.ReferencesContent;
import fi.valnotia.ai.spring.chat.prompt.content.TextContent;
import fi.valnotia.ai.spring.chat.prompt.content.ToolCallsContent;
import fi.valnotia.ai.spring.chat.prompt.content.ToolResultContent;
import fi.valnotia.ai.spring.file.AiFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One part of a message. The kinds are the concrete classes in the content package.
 */
public interface MessageContent {

    /**
     * The content as text, or null for content that has none (images, files, audio, tool calls).
     */
    String asText();

    static TextContent text(String text) {
        return new TextContent(text);
    }

    static ReferencesContent references(Map<String, String> references) {
        return new ReferencesContent(references);
    }

    static ToolCallsContent toolCalls(List<? extends FunctionCall> functionCalls) {
        return new ToolCallsContent(functionCalls);
    }

    static ToolResultContent toolResult(String toolCallId, String text) {
        // Wraps the text in a TextContent, so a text tool result is built the same way as one with
        // any other content.
        return toolResult(toolCallId, text(text));
    }

    static ToolResultContent toolResult(String toolCallId, MessageContent content) {
        // The single content goes into a mutable ArrayList, not the immutable list List.of
        // returns.
        return new ToolResultContent(toolCallId, new ArrayList<>(List.of(content)));
    }

    static ImageContent image(AiFile image) {
        return new ImageContent(image);
    }

    static FileContent file(AiFile file) {
        return new FileContent(file);
    }

    static ReasoningContent reasoning(String text) {
        return new ReasoningContent(text);
    }
}
