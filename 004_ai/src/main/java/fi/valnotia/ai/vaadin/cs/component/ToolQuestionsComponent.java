/*
 * Renders ToolQuestion entities as clickable cards in a centred, responsive grid. Each card shows
 * the optional header and the first line of the question, both cut off with an ellipsis. A click
 * reports the question's system-message content and its full text. addBubbleClickListener puts the
 * same listener on every card and returns one combined Registration that removes all of them.
 */
package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.Unit;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.shared.Registration;

import fi.valnotia.ai.vaadin.cs.entity.SystemMessage;
import fi.valnotia.ai.vaadin.cs.entity.ToolQuestion;
import fi.valnotia.utils.string.StringUtils;

import java.io.Serial;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

public class ToolQuestionsComponent extends Div {
    @Serial
    private static final long serialVersionUID = 1L;

    private final List<ToolQuestionItem> questionBubbles;

    public ToolQuestionsComponent(List<ToolQuestion> items) {
        setWidthFull();
        addClassNames("flex", "px-m", "justify-center", "box-border");

        Div grid = new Div();
        grid.addClassName("grid");
        grid.setMaxWidth(50, Unit.REM);
        grid.setWidthFull();
        // Each column's minimum width is max(20rem, 45%), capped at 100%. At the 50rem maximum,
        // 45% is 22.5rem, so two columns plus the 1rem gap fit. Below 41rem wide, 2 × 20rem + 1rem
        // no longer fits and the grid drops to one column. A third column never fits, because 3 ×
        // 45% exceeds 100%.
        grid.getElement().getStyle().set("grid-template-columns", "repeat(auto-fit, minmax(min(100%, max(20rem, 45%)), 1fr))")
                .set("gap", "1rem");
        add(grid);

        // Cards are created once here; Stream.toList() returns an unmodifiable list.
        this.questionBubbles = items.stream().map(ToolQuestionItem::new).toList();
        this.questionBubbles.forEach(grid::add);
    }

    /**
     * The listener receives the system-message content, possibly empty, and the question's full
     * content rather than the shortened first line.
     */
    public Registration addBubbleClickListener(BiConsumer<Optional<String>, String> listener) {
        return Registration.combine(
                questionBubbles.stream()
                        .map(b -> b.addClickListener(listener))
                        .toArray(Registration[]::new)
        );
    }

    protected static class ToolQuestionItem extends Div {
        @Serial
        private static final long serialVersionUID = 1L;

        private final String content;

        private final Optional<String> systemMessage;

        public ToolQuestionItem(ToolQuestion question) {
            content = question.getContent();
            // The Optional is empty when the question has no system message, and also when that
            // message's getContent returns null.
            systemMessage = Optional.ofNullable(question.getSystemMessage()).map(SystemMessage::getContent);

            addClassNames("border", "border-contrast-60", "rounded-l", "shadow-s", "py-s", "px-m", "flex-grow", "box-border");
            setWidthFull();
            if (StringUtils.hasText(question.getHeader())) {
                H3 headerElem = new H3(question.getHeader());
                headerElem.getStyle()
                        .set("text-overflow", "ellipsis")
                        .set("white-space", "nowrap")
                        .set("overflow", "hidden");
                add(headerElem);
            }
            // The body shows text up to the first newline: "Summarize\nDetails" displays
            // "Summarize". If there is no newline (index −1), or the text starts with one (index
            // 0), the whole content is used.
            int endOfLine = question.getContent().indexOf('\n');
            Paragraph bodyElem = new Paragraph(endOfLine > 0 ? question.getContent().substring(0, endOfLine) : question.getContent());
            bodyElem.getStyle().set("text-overflow", "ellipsis").set("white-space", "nowrap").set("overflow", "hidden")
                    .set("margin-bottom", "0");
            add(bodyElem);
        }

        public Registration addClickListener(BiConsumer<Optional<String>, String> listener) {
            // The one-argument lambda resolves to Div's ClickNotifier.addClickListener, so the
            // values captured in the constructor are reported on every click.
            return addClickListener(e -> listener.accept(systemMessage, content));
        }
    }

}
