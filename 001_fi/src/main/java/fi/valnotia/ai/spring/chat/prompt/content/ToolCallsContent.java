/*
 * Carries the function calls of an assistant message as message content that has no text form.
 */
package fi.valnotia.ai.spring.chat.prompt.content;

import fi.valnotia.ai.spring.chat.FunctionCall;
import fi.valnotia.ai.spring.chat.prompt.MessageContent;

import java.util.List;

/**
 * The function calls an assistant message makes.
 */
public class ToolCallsContent implements MessageContent {

    private final List<? extends FunctionCall> functionCalls;

    public ToolCallsContent(List<? extends FunctionCall> functionCalls) {
        // The list is stored by reference, not copied, so changes the caller makes to it show
        // through getFunctionCalls and toString.
        this.functionCalls = functionCalls;
    }

    public List<? extends FunctionCall> getFunctionCalls() {
        return functionCalls;
    }

    /**
     * Has no text form.
     */
    @Override
    public String asText() {
        // Callers that join asText results must skip this null, as ToolResultContent.getContent
        // does with its nonNull filter.
        return null;
    }

    @Override
    public String toString() {
        return "ToolCallsContent [functionCalls=" + functionCalls + "]";
    }
}
