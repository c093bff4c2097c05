/*
 * Splits text into sentences using the JDK sentence BreakIterator for the Finnish locale. Each
 * section runs from one boundary to the next, so the sections joined together reproduce the text
 * exactly.
 */
package fi.valnotia.ai.taskchain.step;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Component;

@Component
public class SentenceStrategy extends EmbeddingStrategy {
    private static final BreakIterator BREAK_ITERATOR = BreakIterator.getSentenceInstance(Locale.forLanguageTag("FI"));

    @Override
    protected List<String> parseSections(String text) {
        List<String> result = new ArrayList<>();

        // A BreakIterator keeps its text and position as state, so each call works on a clone
        // instead of the shared prototype.
        BreakIterator breakIterator = (BreakIterator) BREAK_ITERATOR.clone();
        breakIterator.setText(text);

        int start = breakIterator.first();

        for (int end = breakIterator.next(); end != BreakIterator.DONE; end = breakIterator.next()) {
            result.add(text.substring(start, end));
            start = end;
        }

        return result;
    }
}
