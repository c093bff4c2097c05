/*
 * Wraps a single string as message content. getText and asText both return it as given, null
 * included.
 */
package fi.valnotia.ai.spring.chat.prompt.content;

import fi.valnotia.ai.spring.chat.prompt.MessageContent;

public class TextContent implements MessageContent {

    private final String text;

    public TextContent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String asText() {
        return text;
    }

    @Override
    public String toString() {
        return "TextContent [text=" + text + "]";
    }
}
