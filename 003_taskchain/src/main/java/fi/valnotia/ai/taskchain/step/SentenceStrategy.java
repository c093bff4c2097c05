package fi.valnotia.ai.taskchain.step;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Component;

@Component
public class SentenceStrategy extends EmbeddingStrategy {
    /**
     * Sentence boundaries follow Finnish locale rules.
     */
    private static final BreakIterator BREAK_ITERATOR = BreakIterator.getSentenceInstance(Locale.forLanguageTag("FI"));

    @Override
    protected List<String> parseSections(String text) {
        List<String> result = new ArrayList<>();

        BREAK_ITERATOR.setText(text);

        int start = BREAK_ITERATOR.first();

        // Each section runs from one boundary to the next, so the spacing after a sentence stays
        // with it, and joining the sections restores the text. Empty text yields an empty list.
        for (int end = BREAK_ITERATOR.next(); end != BreakIterator.DONE; end = BREAK_ITERATOR.next()) {
            result.add(text.substring(start, end));
            start = end;
        }

        return result;
    }
}
