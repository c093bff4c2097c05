/*
 * Lets the user pick an image style text in a dialog with three vertical tabs: shared styles
 * (stored without a user identity), the current user's own styles, and a free-text editing panel.
 * initDb must run before the lists show anything; it builds StyleRow components for both groups
 * and keeps them in allStyles, whose rows carry the only selection state. getValue returns the
 * selected row's content or else the edited text, and setValue maps a string back onto a row or
 * the editor. Own styles are edited, saved and deleted through the repository, with rows swapped
 * in place to keep allStyles and the own-styles layout in step.
 */
package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Unit;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.menubar.MenuBarVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.component.textfield.TextArea;

import fi.valnotia.ai.spring.chat.persistence.entity.UserIdentity;
import fi.valnotia.ai.vaadin.cs.HasValueGetterSetter;
import fi.valnotia.ai.vaadin.cs.ImageStyleRepository;
import fi.valnotia.ai.vaadin.cs.UserProfileService;
import fi.valnotia.ai.vaadin.cs.entity.ImageStyle;
import fi.valnotia.utils.string.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.vaadin.lineawesome.LineAwesomeIcon;

public class ImageWizardStyleSelectDialog extends Dialog implements HasValueGetterSetter<String> {
    private static final long serialVersionUID = 1L;

    private final TextArea styleTextArea = new TextArea();
    private final VerticalLayout sharedStylesTabContent = new VerticalLayout();
    private final VerticalLayout ownStylesTabContent = new VerticalLayout();
    private final VerticalLayout editStyleTabContent = new VerticalLayout();
    private final Tab sharedStylesTab = new Tab(getTranslation("component.imageWizardStyle.sharedStyles"));
    private final Tab ownStylesTab = new Tab(getTranslation("component.imageWizardStyle.ownStyles"));
    private final Tab editStyleTab = new Tab(getTranslation("component.imageWizardStyle.styleEditing"));
    private final Tabs tabs = new Tabs(sharedStylesTab, ownStylesTab, editStyleTab);
    /**
     * Closing with this button keeps the current selection or text for a later getValue; the
     * button stays disabled until a row is selected or the editor holds non-blank text.
     */
    private final Button selectButton = new Button(getTranslation("component.imageWizardStyle.useSelected"), LineAwesomeIcon.CHECK_SOLID.create(), (ComponentEventListener<ClickEvent<Button>>) e -> this.close());
    private final HorizontalLayout mainLayout = new HorizontalLayout();
    /**
     * Placeholder that updateActiveTabContent swaps out on its first call at the end of the
     * constructor; afterwards it references the layout shown beside the tabs.
     */
    private VerticalLayout currentContent = new VerticalLayout();
    /**
     * Shared rows come first, then own rows, as initDb builds them; saved styles are appended or
     * replaced in place. Selection is read from these rows, not from a separate field.
     */
    private final List<StyleRow> allStyles = new ArrayList<>();
    /**
     * Both stay null until initDb; save and delete return early while the ones they use are null.
     */
    private ImageStyleRepository imageStyleRepository;
    private UserProfileService userProfileService;


    public ImageWizardStyleSelectDialog() {
        // Built first because it registers the text-area listener that enables the select and save
        // buttons.
        initStyleEditingPanel();

        tabs.addSelectedChangeListener((ComponentEventListener<Tabs.SelectedChangeEvent>) e -> this.updateActiveTabContent(e.getSelectedTab()));
        tabs.setOrientation(Tabs.Orientation.VERTICAL);

        mainLayout.setWidthFull();
        mainLayout.setPadding(false);
        mainLayout.add(tabs, currentContent);
        mainLayout.expand(currentContent);
        mainLayout.getStyle().set("overflow", "scroll");

        setWidth(80, Unit.PERCENTAGE);
        setHeight(80, Unit.PERCENTAGE);
        setCloseOnOutsideClick(false);

        Button clearButton = new Button(getTranslation("common.cancel"), LineAwesomeIcon.TRASH_ALT_SOLID.create(), (ComponentEventListener<ClickEvent<Button>>) e -> {
            // Clearing the selection also disables the select button, but the editor text stays,
            // so a later getValue falls back to whatever text the editor still holds.
            setSelectedStyle(null);
            close();
        });
        selectButton.setEnabled(false);
        HorizontalLayout exitButtons = new HorizontalLayout(selectButton, clearButton);
        exitButtons.setPadding(false);
        exitButtons.setJustifyContentMode(FlexComponent.JustifyContentMode.END);
        Button newButton = new Button(getTranslation("component.imageWizardStyle.createNew"), LineAwesomeIcon.PLUS_CIRCLE_SOLID.create(), (ComponentEventListener<ClickEvent<Button>>) this::onNewClick);

        HorizontalLayout buttonsContainer = new HorizontalLayout(newButton, exitButtons);
        buttonsContainer.setWidthFull();
        buttonsContainer.setPadding(false);
        buttonsContainer.setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);

        VerticalLayout container = new VerticalLayout(mainLayout, buttonsContainer);
        container.setPadding(false);
        container.expand(mainLayout);
        container.setSizeFull();
        add(container);

        // The change listener was added after Tabs had already selected its tab, so it never saw
        // that selection; this call applies it, hiding the edit tab and replacing the placeholder
        // content.
        updateActiveTabContent(tabs.getSelectedTab());
    }


    /**
     * Rows exist only after this call. Styles found for a null identity become the shared rows;
     * own rows are added only when fetchUserIdentity returns a user. Calling it again clears
     * allStyles and rebuilds both tab layouts.
     */
    public void initDb(ImageStyleRepository imageStyleRepository, UserProfileService userProfileService) {
        this.imageStyleRepository = imageStyleRepository;
        this.userProfileService = userProfileService;
        this.allStyles.clear();
        this.allStyles.addAll(setSharedStyles(imageStyleRepository.findByUserIdentity(null)));
        UserIdentity user = userProfileService.fetchUserIdentity();
        if (user != null) {
            this.allStyles.addAll(setOwnStyles(imageStyleRepository.findByUserIdentity(user)));
        }
    }


    @Override
    public String getValue() {
        // A selected row wins over the editor text; with nothing selected the editor text is
        // returned, even when it is empty.
        return this.allStyles.stream()
                .filter(StyleRow::isSelected)
                .findFirst()
                .map(StyleRow::getImageStyle)
                .map(ImageStyle::getContent)
                .orElseGet(styleTextArea::getValue);
    }


    @Override
    public void setValue(String value) {
        // Matching is by exact content: the first row whose content equals value is selected,
        // shared rows being checked before own rows because of allStyles' order. Null leaves
        // everything cleared with the select button disabled.
        this.allStyles.forEach(r -> r.setSelected(false));
        styleTextArea.clear();
        selectButton.setEnabled(value != null);
        if (value == null) {
            return;
        } else {
            for (StyleRow row : this.allStyles) {
                if (row.getImageStyle().getContent().equals(value)) {
                    if (row.getImageStyle().getUserIdentity() == null) {
                        // The tab is switched before row.setSelected because the switch runs
                        // updateActiveTabContent, which clears every selection; selecting first
                        // would be undone.
                        tabs.setSelectedTab(sharedStylesTab);
                    } else {
                        tabs.setSelectedTab(ownStylesTab);
                    }
                    row.setSelected(true);
                    selectButton.setEnabled(true);
                    return;
                }
            }
        }
        // No row matched, so the value is treated as free text; setting it fires the text-area
        // listener, which enables the select button when the text is non-blank.
        this.tabs.setSelectedTab(editStyleTab);
        styleTextArea.setValue(value);
    }


    /**
     * Moving to a list tab hides the edit tab again and drops the selection; moving to the edit
     * tab keeps the selection, which onSaveClick uses to choose between update and insert.
     */
    private void updateActiveTabContent(Tab selectedTab) {
        if (!selectedTab.equals(editStyleTab)) {
            editStyleTab.setVisible(false);
            setSelectedStyle(null);
        }
        VerticalLayout newContent;
        if (selectedTab.equals(sharedStylesTab)) {
            newContent = sharedStylesTabContent;
        } else if (selectedTab.equals(ownStylesTab)) {
            newContent = ownStylesTabContent;
        } else {
            newContent = editStyleTabContent;
        }
        mainLayout.replace(currentContent, newContent);
        mainLayout.expand(newContent);
        currentContent = newContent;
    }


    /**
     * Matching is by id, so a style with a null id never gets selected; a non-null style still
     * enables the select button even when no row matches it.
     */
    private void setSelectedStyle(ImageStyle style) {
        selectButton.setEnabled(style != null);
        this.allStyles.forEach(r -> r.setSelected(false));
        if (style == null) {
            return;
        }
        for (StyleRow row : this.allStyles) {
            if (row.getImageStyle().getId() != null && row.getImageStyle().getId().equals(style.getId())) {
                row.setSelected(true);
                break;
            }
        }
    }


    /**
     * setSelectedStyle and setValue clear every row before selecting one, so at most one row is
     * selected here.
     */
    private ImageStyle getSelectedStyle() {
        return this.allStyles.stream()
                .filter(StyleRow::isSelected)
                .findFirst()
                .map(StyleRow::getImageStyle)
                .orElse(null);
    }


    /**
     * Rebuilds the shared-styles tab from scratch and returns the new rows for the caller to put
     * into allStyles; allStyles itself is not touched here.
     */
    private List<StyleRow> setSharedStyles(List<ImageStyle> styles) {
        List<StyleRow> sharedStyles = new ArrayList<>(styles.size());
        for (ImageStyle style : styles) {
            StyleRow row = createSharedStyleRow(style);
            sharedStyles.add(row);
        }

        sharedStylesTabContent.removeAll();
        sharedStylesTabContent.add(sharedStyles.toArray(StyleRow[]::new));
        return sharedStyles;
    }


    /**
     * Same as setSharedStyles but for the own-styles tab, whose rows carry edit and delete menus.
     */
    private List<StyleRow> setOwnStyles(List<ImageStyle> styles) {
        List<StyleRow> ownStyles = new ArrayList<>(styles.size());
        for (ImageStyle style : styles) {
            StyleRow row = createOwnStyleRow(style);
            ownStyles.add(row);
        }

        ownStylesTabContent.removeAll();
        ownStylesTabContent.add(ownStyles.toArray(StyleRow[]::new));
        return ownStyles;
    }


    private StyleRow createSharedStyleRow(ImageStyle style) {
        Button cloneToOwnBtn = new Button(getTranslation("component.imageWizardStyle.cloneToNew"), LineAwesomeIcon.COPY_SOLID.create(), (ComponentEventListener<ClickEvent<Button>>) e -> {
            editStyleTab.setVisible(true);
            tabs.setSelectedTab(editStyleTab);
            // Clearing the selection makes a save of the cloned text create a new own style rather
            // than overwrite anything.
            setSelectedStyle(null);
            styleTextArea.setValue(style.getContent());
        });
        // The server listener is empty; the stopPropagation event data stops the click in the
        // browser so it never reaches the StyleRow click listener, which would otherwise select
        // the shared style right after the clone cleared the selection.
        cloneToOwnBtn.getElement().addEventListener("click", ev -> {
        }).addEventData("event.stopPropagation()");
        return new StyleRow(style, cloneToOwnBtn);
    }


    private StyleRow createOwnStyleRow(ImageStyle style) {
        MenuBar ownStyleMenu = new MenuBar();
        ownStyleMenu.addThemeVariants(MenuBarVariant.LUMO_ICON);
        MenuItem ediBtn = ownStyleMenu.addItem(LineAwesomeIcon.PENCIL_ALT_SOLID.create(), getTranslation("component.imageWizardStyle.edit"));
        ediBtn.addClickListener(e -> onEditClick(style));
        MenuItem delBtn = ownStyleMenu.addItem(LineAwesomeIcon.TRASH_ALT_SOLID.create(), getTranslation("component.imageWizardStyle.delete"));
        delBtn.addClickListener(e -> onDeleteClick(style));
        return new StyleRow(style, ownStyleMenu);
    }


    /**
     * The save button is local to this panel; only the text listener below enables it, and only
     * for non-blank text.
     */
    private void initStyleEditingPanel() {
        Button saveBtn = new Button(getTranslation("common.save"), LineAwesomeIcon.SAVE_SOLID.create());
        saveBtn.addClickListener((ComponentEventListener<ClickEvent<Button>>) this::onSaveClick);
        saveBtn.setEnabled(false);
        HorizontalLayout editingStyleLayout = new HorizontalLayout(styleTextArea, saveBtn);
        editingStyleLayout.setPadding(false);
        editingStyleLayout.setWidthFull();
        editingStyleLayout.expand(styleTextArea);
        this.editStyleTabContent.add(editingStyleLayout);
        styleTextArea.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextArea, String>>) e -> {
            boolean hasText = hasText(e.getValue());
            selectButton.setEnabled(hasText);
            saveBtn.setEnabled(hasText);
        });
    }


    private void onNewClick(ClickEvent<?> e) {
        editStyleTab.setVisible(true);
        tabs.setSelectedTab(editStyleTab);
        styleTextArea.clear();
        // Clearing both text and selection makes the next save insert a new style.
        setSelectedStyle(null);
    }


    private void onEditClick(ImageStyle style) {
        if (style == null) {
            return;
        }
        editStyleTab.setVisible(true);
        tabs.setSelectedTab(editStyleTab);
        styleTextArea.setValue(style.getContent());
        // Selected after the tab switch, which keeps the selection on the edit tab; this selection
        // makes onSaveClick update this style instead of creating one.
        setSelectedStyle(style);
    }


    private void onDeleteClick(ImageStyle style) {
        if (style == null || this.imageStyleRepository == null) {
            return;
        }
        this.imageStyleRepository.delete(style);
        // The row is found with ImageStyle.equals and removed from allStyles and the own-styles
        // layout; delete is offered only on own rows, so the shared layout needs no change.
        this.allStyles.stream()
                .filter(r -> r.getImageStyle().equals(style))
                .findFirst()
                .ifPresent(r -> {
                    this.allStyles.remove(r);
                    ownStylesTabContent.remove(r);
                });
    }


    private void onSaveClick(ClickEvent<?> e) {
        String val = styleTextArea.getValue();
        // Whitespace-only text passes this check, but the listener in initStyleEditingPanel keeps
        // the save button disabled for blank text.
        if (StringUtils.isNullOrEmpty(val) || this.userProfileService == null || this.imageStyleRepository == null) {
            return;
        }
        UserIdentity user = this.userProfileService.fetchUserIdentity();
        if (user == null) {
            return;
        }
        // A row still selected here comes from onEditClick, so its style is updated in place;
        // otherwise a new style owned by the current user is built.
        ImageStyle item = getSelectedStyle();
        if (item == null) {
            item = new ImageStyle(val, user);
        } else {
            item.setContent(val);
        }

        ImageStyle addedItem = this.imageStyleRepository.save(item);

        // Locating the saved entity by id keeps allStyles and the layout in step: editing the
        // style with id 7 held at index 3 gives i = 3, so that row is replaced in both; a newly
        // inserted style's id is not yet listed, giving -1 and an append.
        int i = this.allStyles.stream()
                .map(StyleRow::getImageStyle)
                .map(ImageStyle::getId)
                .toList()
                .indexOf(addedItem.getId());

        StyleRow row = createOwnStyleRow(addedItem);
        if (i >= 0) {
            StyleRow old = this.allStyles.set(i, row);
            this.ownStylesTabContent.replace(old, row);
        } else {
            this.allStyles.add(row);
            this.ownStylesTabContent.add(row);
        }
        // Switching to the own-styles tab hides the edit tab and clears the selection through
        // updateActiveTabContent.
        this.tabs.setSelectedTab(ownStylesTab);
    }


    private static boolean hasText(String value) {
        return value != null && !value.isBlank();
    }


    /**
     * Non-static so a row click can call the dialog's setSelectedStyle; the check icon's
     * visibility is the selection flag that isSelected reads.
     */
    private class StyleRow extends HorizontalLayout {
        private static final long serialVersionUID = 1L;

        private final ImageStyle style;
        private final TextArea styleArea = new TextArea();
        private final Component checkedIcon = LineAwesomeIcon.CHECK_SOLID.create();

        public StyleRow(ImageStyle style, Component buttons) {
            this.style = style;
            this.setWidthFull();

            this.setPadding(false);
            styleArea.setValue(style.getContent());
            styleArea.setEnabled(false);
            checkedIcon.setVisible(false);
            // The negative left margin pulls the icon back over the right edge of the text area
            // instead of taking its own space in the row.
            checkedIcon.getStyle()
                    .set("position", "relative")
                    .set("right", "var(--lumo-space-s)")
                    .set("top", "var(--lumo-space-s)")
                    .set("margin-left", "calc(-1 * var(--_size) - var(--lumo-space-m))");
            addAndExpand(styleArea);
            add(checkedIcon);
            add(buttons);

            // Clicking anywhere on the row selects its style by id, which first clears every other
            // row.
            addClickListener((ComponentEventListener<ClickEvent<HorizontalLayout>>) e -> setSelectedStyle(style));
        }


        public ImageStyle getImageStyle() {
            return this.style;
        }


        public void setSelected(boolean selected) {
            checkedIcon.setVisible(selected);
            // A visible border marks the selected row alongside the check icon.
            styleArea.getStyle().set("--vaadin-input-field-border-width", selected ? "1px" : "0px");
        }


        public boolean isSelected() {
            return checkedIcon.isVisible();
        }
    }
}
