/*
 * Wraps any input component in a vertical layout with a small caption above it; the caption holds
 * the label text followed by an info icon and carries a tooltip with explanatory text. When the
 * input supports ARIA labelling, the caption gets a random id that the input references, so
 * assistive tools read the caption as the input's label.
 */
package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasAriaLabel;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.shared.Tooltip;

import java.util.UUID;

import org.vaadin.lineawesome.LineAwesomeIcon;

public class InputWithTooltip<C extends Component> extends VerticalLayout {

    private final Span label = new Span();
    private final Div infoIcon = createInfoIcon();
    /**
     * The tooltip is attached to the caption span, not the input, so hovering the caption or its
     * info icon shows the text.
     */
    private final Tooltip tooltip = Tooltip.forComponent(label);
    private final C inputField;


    public InputWithTooltip(C inputField) {
        if (inputField == null) {
            throw new IllegalArgumentException("Input field cannot be null");
        }
        this.inputField = inputField;

        label.addClassNames("m-0", "text-s");
        label.getStyle().set("color", "var(--vaadin-input-field-label-color, var(--lumo-secondary-text-color))");
        inputField.getStyle().set("width", "100%");

        if (inputField instanceof HasAriaLabel ariaLabel) {
            String id = UUID.randomUUID().toString();
            label.setId(id);
            ariaLabel.setAriaLabelledBy(id);
        }

        add(label, inputField);

        setWidthFull();
        setPadding(false);
        setSpacing(false);
    }


    public InputWithTooltip(C inputField, String labelText, String tooltipText) {
        this(inputField);
        setLabel(labelText);
        setTooltipText(tooltipText);
    }


    public C getInputField() {
        return inputField;
    }


    public void setLabel(String labelText) {
        // The single icon instance is re-added after the new text on every call, so it always
        // trails the label.
        label.removeAll();
        label.add(labelText);
        label.add(infoIcon);
    }


    public void setTooltipText(String tooltipText) {
        tooltip.setText(tooltipText);
    }


    private static Div createInfoIcon() {
        Component icon = LineAwesomeIcon.INFO_CIRCLE_SOLID.create();
        icon.getStyle().set("vertical-align", "text-bottom")
                .set("width", "var(--lumo-icon-size-s)")
                .set("height", "var(--lumo-icon-size-s)");
        Div infoIcon = new Div(icon);
        infoIcon.addClassNames("inline-block", "ml-xs", "text-xs");
        return infoIcon;
    }
}
