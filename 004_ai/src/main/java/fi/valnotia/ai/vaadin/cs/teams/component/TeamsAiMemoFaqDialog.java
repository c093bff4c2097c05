package fi.valnotia.ai.vaadin.cs.teams.component;

import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.Paragraph;

import fi.valnotia.ai.vaadin.cs.component.DialogWithClose;

/**
 * Frequently asked questions of the Teams AI memo view. The texts come from the translation keys
 * view.teamsAiMemo.faq.title and view.teamsAiMemo.faq.question1..4 / answer1..4.
 */
public class TeamsAiMemoFaqDialog extends DialogWithClose {

    private static final long serialVersionUID = 1L;

    private static final int QUESTION_COUNT = 4;

    public TeamsAiMemoFaqDialog() {
        setHeaderTitle(getTranslation("view.teamsAiMemo.faq.title"));
        setMaxWidth("700px");
        for (int i = 1; i <= QUESTION_COUNT; i++) {
            add(new H4(getTranslation("view.teamsAiMemo.faq.question" + i)),
                    new Paragraph(getTranslation("view.teamsAiMemo.faq.answer" + i)));
        }
    }
}
