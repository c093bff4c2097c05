package fi.valnotia.ai.spring.chat.prompt.content;

import fi.valnotia.ai.spring.chat.prompt.MessageContent;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The result of one tool call, matched to the call by its id.
 */
public class ToolResultContent implements MessageContent {

    private final String toolUseId;
    private final List<MessageContent> contents;

    public ToolResultContent(String toolUseId, List<MessageContent> contents) {
        this.toolUseId = toolUseId;
        this.contents = contents;
    }

    public String getToolUseId() {
        return toolUseId;
    }

    public List<MessageContent> getContents() {
        return contents;
    }

    /**
     * The text of the result contents, joined with newlines. Contents without text are left out.
     */
    public String getContent() {
        return contents.stream()
                .map(MessageContent::asText)
                .filter(Objects::nonNull)
                .collect(Collectors.joining("\n"));
    }

    @Override
    public String asText() {
        return getContent();
    }

    @Override
    public String toString() {
        return "ToolResultContent [toolUseId=" + toolUseId + ", contents=" + contents + "]";
    }
}
