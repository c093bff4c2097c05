/*
 * A vertical block that shows task-chain output under an optional bold label. Each setValue call
 * appends a new element rather than replacing the last one: HTML from ChatUtils.convertToHtml, or
 * preformatted text.
 */
package fi.valnotia.ai.vaadin.cs.taskchain;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Html;
import com.vaadin.flow.component.html.Pre;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import fi.valnotia.ai.vaadin.cs.util.ChatUtils;

public class TaskChainPrintComponent extends VerticalLayout {

    private static final long serialVersionUID = 1L;

    public TaskChainPrintComponent(String labelText) {
        setWidthFull();
        setPadding(false);
        setSpacing(false);
        if (labelText != null) {
            Span label = new Span(labelText);
            label.getStyle().set("font-weight", "bold");
            add(label);
        }
    }

    public void setValue(String value, boolean shouldConvertToHtml) {
        // Both forms are capped at 70% width, and pre-wrap keeps the text's line breaks while
        // wrapping long lines.
        Component component = shouldConvertToHtml ? new Html(ChatUtils.convertToHtml(value)) : new Pre(value);
        component.getStyle().set("max-width", "70%");
        component.getStyle().set("white-space", "pre-wrap");
        add(component);
    }
}
