/*
 * Shows a full-width button that opens a style selection dialog, with a success badge as the
 * button's suffix marking whether a style is chosen. The dialog holds the value: getValue reads it
 * and setValue writes it. The badge is refreshed both on setValue and whenever the dialog closes.
 * initDb passes the repository and the profile service on to the dialog.
 */
package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import fi.valnotia.ai.vaadin.cs.HasValueGetterSetter;
import fi.valnotia.ai.vaadin.cs.ImageStyleRepository;
import fi.valnotia.ai.vaadin.cs.UserProfileService;
import fi.valnotia.utils.string.StringUtils;

import java.io.Serializable;

public class ImageWizardStyleSelect extends VerticalLayout implements HasValueGetterSetter<String> {
    private static final long serialVersionUID = 1L;

    /**
     * Field initializers call getTranslation, so these labels are resolved once, at construction,
     * in the locale active then.
     */
    protected final Span styleSelectedBadge = new Span(getTranslation("component.imageWizardStyle.selected"));
    protected final InputWithTooltip<Button> selectStyleButton = new InputWithTooltip<>(
            new Button(getTranslation("component.imageWizardStyle")),
            getTranslation("component.imageWizardStyle"),
            getTranslation("component.imageWizardStyle.tooltip"));
    protected final ImageWizardStyleSelectDialog styleSelect = new ImageWizardStyleSelectDialog();

    public ImageWizardStyleSelect() {
        selectStyleButton.setWidthFull();
        // The Serializable cast keeps the click listener storable with the session.
        selectStyleButton.getInputField().addClickListener(
                (ComponentEventListener<ClickEvent<Button>> & Serializable) e -> styleSelect.open());

        this.styleSelectedBadge.getElement().getThemeList().add("badge success");
        styleSelectedBadge.addClassName("ml-m");
        styleSelectedBadge.setVisible(false);

        // The badge is updated only when the dialog closes (isOpened is false), so a choice made
        // while it is open appears after closing.
        styleSelect.addOpenedChangeListener(
                (ComponentEventListener<Dialog.OpenedChangeEvent> & Serializable) e -> {
                    if (!e.isOpened()) {
                        // A chosen style name shows the badge, while a value for which hasText is
                        // false hides it.
                        this.styleSelectedBadge.setVisible(StringUtils.hasText(styleSelect.getValue()));
                    }
                });

        selectStyleButton.getInputField().setSuffixComponent(this.styleSelectedBadge);

        add(selectStyleButton);

        setWidthFull();
        setPadding(false);
        setSpacing(false);
        addClassName("pt-m");
    }

    @Override
    public String getValue() {
        return styleSelect.getValue();
    }

    @Override
    public void setValue(String value) {
        // Visibility is set from the incoming value directly, since a programmatic set does not go
        // through a dialog close event.
        this.styleSelectedBadge.setVisible(StringUtils.hasText(value));
        styleSelect.setValue(value);
    }

    public void initDb(ImageStyleRepository imageStyleRepository, UserProfileService userProfileService) {
        styleSelect.initDb(imageStyleRepository, userProfileService);
    }

}
