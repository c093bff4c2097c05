/*
 * Splits text into sections at each LF or CRLF line break; String.split drops trailing empty lines
 * but keeps blank lines in between.
 */
package fi.valnotia.ai.taskchain.step;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class LineStrategy extends EmbeddingStrategy {
    @Override
    protected List<String> parseSections(String text) {
        return Arrays.asList(text.split("\\r?\\n"));
    }
}
