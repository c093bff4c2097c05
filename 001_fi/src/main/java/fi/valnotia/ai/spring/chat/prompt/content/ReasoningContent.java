package fi.valnotia.ai.spring.chat.prompt.content;

import fi.valnotia.ai.spring.chat.prompt.MessageContent;

/**
 * The model's reasoning (thinking) text that came with an answer. Providers do not send it back.
 */
public class ReasoningContent implements MessageContent {

    private final String text;

    public ReasoningContent(String text) {
        this.text = text;
    }

    @Override
    public String asText() {
        return text;
    }

    @Override
    public String toString() {
        return "ReasoningContent [text=" + text + "]";
    }
}
