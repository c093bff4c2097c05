/*
 * Splits text into paragraphs at runs of two or more LF or CRLF line breaks, so a single line
 * break stays inside its section.
 */
package fi.valnotia.ai.taskchain.step;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ParagraphStrategy extends EmbeddingStrategy {
    @Override
    protected List<String> parseSections(String text) {
        return Arrays.asList(text.split("(\\r?\\n){2,}"));
    }
}
