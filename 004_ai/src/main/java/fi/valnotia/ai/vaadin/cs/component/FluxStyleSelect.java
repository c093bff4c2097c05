/*
 * An accordion with three panels lets the user take a style prompt from shared styles, from their
 * own stored styles, or from a free text editor, and the panel that is open decides what getValue
 * returns. initDb must be called to load both style lists and to supply the repository and profile
 * service; until then the lists are empty and save and delete return early. setValue looks for the
 * text in the shared list first, then in the own list, and otherwise puts it in the editor. Save
 * and delete go through the repository, then update the in-memory own list and reload it into its
 * select. The editing panel stays hidden and disabled until a flow opens it, and it is hidden
 * again whenever another panel opens.
 */
package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.HasEnabled;
import com.vaadin.flow.component.accordion.Accordion;
import com.vaadin.flow.component.accordion.AccordionPanel;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.menubar.MenuBarVariant;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;

import fi.valnotia.ai.spring.chat.persistence.entity.UserIdentity;
import fi.valnotia.ai.vaadin.cs.HasValueGetterSetter;
import fi.valnotia.ai.vaadin.cs.ImageStyleRepository;
import fi.valnotia.ai.vaadin.cs.UserProfileService;
import fi.valnotia.ai.vaadin.cs.entity.ImageStyle;
import fi.valnotia.utils.string.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.vaadin.lineawesome.LineAwesomeIcon;

/**
 * Displays and allows editing of Flux style prompts: shared styles, the user's own styles and a free text editor.
 */
public class FluxStyleSelect extends Accordion implements HasValueGetterSetter<String>, HasEnabled {

    private static final long serialVersionUID = 1L;

    /** Select providing the shared styles. */
    private final Select<ImageStyle> sharedStyleSelect = new Select<>();

    /** The user's own styles. */
    private final Select<ImageStyle> ownStyleSelect = new Select<>();

    /** Used to edit style text. */
    private final TextArea styleTextArea = new TextArea();

    /** Panel for the shared styles. */
    private final AccordionPanel sharedStylesPanel = add(new AccordionPanel(getTranslation("component.fluxStyle.sharedStyles")));

    /** Panel for the user's own styles. */
    private final AccordionPanel ownStylesPanel = add(new AccordionPanel(getTranslation("component.fluxStyle.ownStyles")));

    /** Panel for editing a style. */
    private final AccordionPanel editStylePanel = add(new AccordionPanel(getTranslation("component.fluxStyle.styleEditing")));

    /** Styles owned by the user. */
    private List<ImageStyle> ownStyles = new ArrayList<>();

    /** Shared styles. */
    private List<ImageStyle> sharedStyles = new ArrayList<>();

    /** See {@link #initDb(ImageStyleRepository, UserProfileService)}. */
    private ImageStyleRepository imageStyleRepository;

    /** See {@link #initDb(ImageStyleRepository, UserProfileService)}. */
    private UserProfileService userProfileService;

    /**
     * Field initializers run before this body, so the panels are already added in the order
     * shared, own, editing, which gives them the indexes 0, 1 and 2 that getValue relies on.
     */
    public FluxStyleSelect() {
        initSharedStylePanel();
        initOwnStylePanel();
        initStyleEditingPanel();
        /* Hide the editing panel when another panel is opened. */
        addOpenedChangeListener(e -> e.getOpenedPanel().ifPresent(i -> {
            // The listener only acts when some panel is opened; if every panel is closed the
            // Optional is empty and the editor keeps its state.
            if (! i.equals(editStylePanel)) {
                editStylePanel.setVisible(false);
                editStylePanel.setEnabled(false);
            }
        }));
    }

    /**
     * Send the repository and service to pull the user-specific and shared styles.
     * @param imageStyleRepository Repository for styles.
     * @param userProfileService Service for the user profile.
     */
    public void initDb(ImageStyleRepository imageStyleRepository, UserProfileService userProfileService) {
        this.imageStyleRepository = imageStyleRepository;
        this.userProfileService = userProfileService;
        // Shared styles are the ones stored with a null user identity.
        sharedStyles = imageStyleRepository.findByUserIdentity(null);
        sharedStyleSelect.setItems(sharedStyles);
        /* Own styles are fetched only when a user profile exists. */
        UserIdentity user = userProfileService.fetchUserIdentity();
        // Without a user, ownStyles keeps its previous contents, which is an empty list on the
        // first call.
        if (user != null) {
            ownStyles = imageStyleRepository.findByUserIdentity(user);
            ownStyleSelect.setItems(ownStyles);
        }
    }

    @Override
    public String getValue() {
        // No open panel gives -1 and so null; for example, with the editor open the raw text area
        // value is returned, which can be an empty string.
        return switch (getOpenedIndex().orElse(- 1)) {
            case 0 -> {
                ImageStyle sharedStyle = sharedStyleSelect.getValue();
                yield sharedStyle == null ? null : sharedStyle.getContent();
            }
            case 1 -> {
                ImageStyle ownStyle = ownStyleSelect.getValue();
                yield ownStyle == null ? null : ownStyle.getContent();
            }
            case 2 -> styleTextArea.getValue();
            default -> null;
        };
    }

    @Override
    public void setValue(String value) {
        // Null clears all three inputs and closes the accordion, so getValue then returns null.
        if (value == null) {
            sharedStyleSelect.clear();
            ownStyleSelect.clear();
            styleTextArea.clear();
            close();
            return;
        }
        /* Check if value match a shared style. */
        ImageStyle sharedStyle = sharedStyles.stream().filter(s -> s.getContent().equals(value)).findFirst().orElse(null);
        // The match is exact string equality, and a shared match wins even if an own style has the
        // same content.
        if (sharedStyle != null) {
            sharedStyleSelect.setValue(sharedStyle);
            ownStyleSelect.clear();
            styleTextArea.clear();
            open(sharedStylesPanel);
            return;
        }
        /* Check if value match one of own styles. */
        ImageStyle ownStyle = ownStyles.stream().filter(s -> s.getContent().equals(value)).findFirst().orElse(null);
        if (ownStyle != null) {
            sharedStyleSelect.clear();
            ownStyleSelect.setValue(ownStyle);
            styleTextArea.clear();
            open(ownStylesPanel);
            return;
        }
        /* Edit value as new prompt. */
        sharedStyleSelect.clear();
        ownStyleSelect.clear();
        styleTextArea.setValue(value);
        // The editing panel must be made visible and enabled before it is opened, because it is
        // hidden by default.
        editStylePanel.setVisible(true);
        editStylePanel.setEnabled(true);
        open(editStylePanel);
    }

    /**
     * Panel for selecting a shared style and copying it to the editor.
     */
    private void initSharedStylePanel() {
        /* Button to clone a shared style to be editable. */
        Button cloneToOwnBtn = new Button(LineAwesomeIcon.COPY_SOLID.create());
        HorizontalLayout layout = new HorizontalLayout(sharedStyleSelect, cloneToOwnBtn);
        layout.setPadding(false);
        layout.setWidthFull();
        layout.expand(sharedStyleSelect);
        sharedStylesPanel.add(layout);
        // The click handler below still checks for null, because the button is enabled before the
        // first value change.
        sharedStyleSelect.addValueChangeListener(e -> cloneToOwnBtn.setEnabled(e.getValue() != null));
        sharedStyleSelect.setItemLabelGenerator(style -> style != null ? style.getContent() : "");
        sharedStyleSelect.setEmptySelectionAllowed(true);
        // Copies the text into the editor and clears both selects, so a later save finds no
        // selected own style and stores a new style instead of overwriting one.
        cloneToOwnBtn.addClickListener(e -> {
            ImageStyle val = sharedStyleSelect.getValue();
            if (val == null) {
                return;
            }
            editStylePanel.setVisible(true);
            editStylePanel.setEnabled(true);
            open(editStylePanel);
            styleTextArea.setValue(val.getContent());
            // Clearing the shared select fires its listener, which disables the clone button
            // again.
            sharedStyleSelect.clear();
            ownStyleSelect.clear();
        });
    }

    /**
     * User editable styles own panel.
     */
    private void initOwnStylePanel() {
        MenuBar ownStyleMenu = new MenuBar();
        ownStyleMenu.addThemeVariants(MenuBarVariant.LUMO_ICON);
        MenuItem newBtn = ownStyleMenu.addItem(LineAwesomeIcon.PLUS_CIRCLE_SOLID.create());
        newBtn.addClickListener(this::onNewClick);
        SubMenu subItems = ownStyleMenu.addItem(LineAwesomeIcon.ELLIPSIS_H_SOLID.create()).getSubMenu();
        MenuItem ediBtn = subItems.addItem(LineAwesomeIcon.PENCIL_ALT_SOLID.create());
        ediBtn.addClickListener(this::onEditClick);
        // Edit and delete start disabled and are turned on only by the own select's value change
        // listener.
        ediBtn.setEnabled(false);
        MenuItem delBtn = subItems.addItem(LineAwesomeIcon.TRASH_ALT_SOLID.create());
        delBtn.addClickListener(this::onDeleteClick);
        delBtn.setEnabled(false);
        HorizontalLayout ownStyleLayout = new HorizontalLayout(ownStyleSelect, ownStyleMenu);
        ownStyleLayout.setPadding(false);
        ownStyleLayout.setWidthFull();
        ownStyleLayout.expand(ownStyleSelect);
        ownStylesPanel.add(ownStyleLayout);
        ownStyleSelect.setEmptySelectionAllowed(true);
        /* Only stored styles (with an id) can be edited or deleted. */
        ownStyleSelect.addValueChangeListener(e -> {
            // A style without an id has not been stored yet, so editing or deleting it would have
            // nothing in the repository to act on.
            boolean enabled = e.getValue() != null && e.getValue().getId() != null;
            ediBtn.setEnabled(enabled);
            delBtn.setEnabled(enabled);
        });
        ownStyleSelect.setItemLabelGenerator(style -> style != null ? style.getContent() : "");
    }

    /**
     * Panel to edit the style.
     */
    private void initStyleEditingPanel() {
        /* Button to save the current style text. */
        Button saveBtn = new Button(LineAwesomeIcon.SAVE_SOLID.create());
        saveBtn.addClickListener(this::onSaveClick);
        HorizontalLayout editingStyleLayout = new HorizontalLayout(styleTextArea, saveBtn);
        editingStyleLayout.setPadding(false);
        editingStyleLayout.setWidthFull();
        editingStyleLayout.expand(styleTextArea);
        editStylePanel.add(editingStyleLayout);
        editStylePanel.setVisible(false);
        editStylePanel.setEnabled(false);
        // Opening the shared panel first means getValue reads the shared select until something
        // else is opened.
        open(sharedStylesPanel);
        // The save button starts enabled, so onSaveClick checks for empty text itself.
        styleTextArea.addValueChangeListener(e -> saveBtn.setEnabled(StringUtils.hasText(e.getValue())));
    }

    private void onNewClick(ClickEvent<?> e) {
        editStylePanel.setVisible(true);
        editStylePanel.setEnabled(true);
        open(editStylePanel);
        styleTextArea.clear();
        // Clearing the own selection makes the next save create a new style rather than update the
        // one that was selected.
        ownStyleSelect.clear();
    }

    private void onEditClick(ClickEvent<?> e) {
        ImageStyle val = ownStyleSelect.getValue();
        if (val == null) {
            return;
        }
        editStylePanel.setVisible(true);
        editStylePanel.setEnabled(true);
        open(editStylePanel);
        styleTextArea.setValue(val.getContent());
        // The own selection is kept here, so saving updates that stored style in place.
        sharedStyleSelect.clear();
    }

    private void onDeleteClick(ClickEvent<?> e) {
        ImageStyle val = ownStyleSelect.getValue();
        if (val == null || imageStyleRepository == null) {
            return;
        }
        // Removal from the in-memory list depends on ImageStyle equality matching the selected
        // instance; setItems is then called again so the select shows the shortened list.
        imageStyleRepository.delete(val);
        ownStyles.remove(val);
        ownStyleSelect.setItems(ownStyles);
        sharedStyleSelect.clear();
        ownStyleSelect.clear();
    }

    private void onSaveClick(ClickEvent<?> e) {
        String val = styleTextArea.getValue();
        if (StringUtils.isNullOrEmpty(val) || userProfileService == null || imageStyleRepository == null) {
            return;
        }
        // A selected own style means update, and no selection means insert.
        ImageStyle item = ownStyleSelect.getValue();
        UserIdentity user = userProfileService.fetchUserIdentity();
        if (user == null) {
            // Returns without saving when fetchUserIdentity gives null.
            return; /* No user profile, nothing to save. */
        }
        if (item == null) {
            item = new ImageStyle(val, user);
        } else {
            item.setContent(val);
        }
        // The returned instance is used from here on, because it carries the id assigned by the
        // repository.
        ImageStyle addedItem = imageStyleRepository.save(item);
        // Looks up the saved id among the non-null ids of the list; for example, with ids [5, 7] a
        // saved id 7 gives index 1 and that entry is replaced, while a new id 9 gives -1 and the
        // style is appended.
        int i = ownStyles.stream().map(ImageStyle::getId).filter(Objects::nonNull).toList().indexOf(addedItem.getId());
        if (i >= 0) {
            ownStyles.set(i, addedItem);
        } else {
            ownStyles.add(addedItem);
        }
        // Opening the own panel fires the opened-change listener, which hides the editor;
        // selecting the saved item then makes getValue return its content.
        open(ownStylesPanel);
        ownStyleSelect.setItems(ownStyles);
        ownStyleSelect.setValue(addedItem);
    }

}
