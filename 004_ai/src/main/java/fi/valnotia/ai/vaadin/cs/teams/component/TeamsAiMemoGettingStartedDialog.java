package fi.valnotia.ai.vaadin.cs.teams.component;

import com.vaadin.flow.component.html.ListItem;
import com.vaadin.flow.component.html.OrderedList;
import com.vaadin.flow.component.html.Paragraph;

import fi.valnotia.ai.vaadin.cs.component.DialogWithClose;

/**
 * First steps in the Teams AI memo view. The texts come from the translation keys
 * view.teamsAiMemo.gettingStarted.title, .intro and .step1..4.
 */
public class TeamsAiMemoGettingStartedDialog extends DialogWithClose {

    private static final long serialVersionUID = 1L;

    private static final int STEP_COUNT = 4;

    public TeamsAiMemoGettingStartedDialog() {
        setHeaderTitle(getTranslation("view.teamsAiMemo.gettingStarted.title"));
        setMaxWidth("700px");
        OrderedList steps = new OrderedList();
        for (int i = 1; i <= STEP_COUNT; i++) {
            steps.add(new ListItem(getTranslation("view.teamsAiMemo.gettingStarted.step" + i)));
        }
        add(new Paragraph(getTranslation("view.teamsAiMemo.gettingStarted.intro")), steps);
    }
}
