/*
 * Shows a large read-only dialog whose body is a translated HTML fragment, with a button that
 * closes it.
 */
package fi.valnotia.ai.vaadin.cs.component.bcc.dialog;

import com.vaadin.flow.component.Html;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

/**
 * Dialog showing more information about business case calculations.
 */
public class BusinessCaseInfoDialog extends Dialog {

    public BusinessCaseInfoDialog() {
        setWidth("80%");
        setHeight("80%");
        initializeContent();
    }

    private void initializeContent() {
        // Vaadin's Html component needs the fragment to have exactly one root element, so the
        // translated text must be wrapped that way.
        final var dialogLayout = new VerticalLayout(
                new Html(getTranslation("view.bcc.moreInfo.html")),
                new Button(getTranslation("view.bcc.moreInfo.close"), e -> close())
        );
        dialogLayout.setSpacing(true);
        dialogLayout.setPadding(true);
        add(dialogLayout);
    }
}
