/*
 * Supplies the admin view with an accordion for maintaining image styles: one panel has a style
 * select and a menu for new, edit and delete, the other a text area and save button. Each
 * getComponent call builds a fresh component around the injected repository. The component keeps a
 * local list of styles, loaded once by querying the repository with a null user identity. Delete
 * and save update both the repository and that list, then reset the select's items from it. The
 * edit panel is enabled only through the new or edit actions and is disabled again whenever
 * another panel opens.
 */
package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.ClickEvent;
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

import fi.valnotia.ai.vaadin.cs.ImageStyleRepository;
import fi.valnotia.ai.vaadin.cs.entity.ImageStyle;
import fi.valnotia.ai.vaadin.cs.view.AdminView;
import fi.valnotia.utils.string.StringUtils;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.vaadin.lineawesome.LineAwesomeIcon;

@Component
@Order(0)
public class AdminStyleEditComponentSource implements ComponentSource<AdminView> {

    private static final long serialVersionUID = 1L;
    private final ImageStyleRepository imageStyleRepository;

    @Autowired
    public AdminStyleEditComponentSource(final ImageStyleRepository imageStyleRepository) {
        this.imageStyleRepository = imageStyleRepository;
    }

    @Override
    public com.vaadin.flow.component.Component getComponent() {
        // Returns a new instance on every call, so each caller gets its own UI state and its own
        // loaded style list.
        return new AdminStyleEditComponent(imageStyleRepository);
    }

    public static class AdminStyleEditComponent extends Accordion {

        private static final long serialVersionUID = 1L;
        private final Select<ImageStyle> styleSelect = new Select<>();
        private final TextArea styleTextArea = new TextArea();
        private final AccordionPanel stylesPanel = add(new AccordionPanel());
        private final AccordionPanel editPanel = add(new AccordionPanel());
        private final ImageStyleRepository imageStyleRepository;
        /**
         * Local list backing the select; delete and save change it, and the select is re-fed from
         * it after each change instead of reloading from the repository.
         */
        private final List<ImageStyle> styles;

        public AdminStyleEditComponent(final ImageStyleRepository imageStyleRepository) {
            this.imageStyleRepository = imageStyleRepository;
            // Loaded once here, so styles changed elsewhere after construction are not seen until
            // a new component is built.
            styles = imageStyleRepository.findByUserIdentity(null);
            styleSelect.setItems(styles);

            initDropdownPanel();
            initEditingPanel();

            setWidthFull();

            // Opening any panel other than the edit panel disables it, so the text area can only
            // be reached again through the new or edit actions, which re-enable it and set its
            // content.
            addOpenedChangeListener(e -> {
                e.getOpenedPanel().ifPresent(p -> {
                    if (!p.equals(editPanel)) {
                        editPanel.setEnabled(false);
                    }
                });
            });

            stylesPanel.setSummaryText(stylesPanel.getTranslation("component.imageWizardStyle.sharedStyles"));
            editPanel.setSummaryText(editPanel.getTranslation("component.imageWizardStyle.styleEditing"));
        }

        private void initDropdownPanel() {
            MenuBar styleMenu = new MenuBar();
            styleMenu.addThemeVariants(MenuBarVariant.LUMO_ICON);

            MenuItem newButton = styleMenu.addItem(LineAwesomeIcon.PLUS_CIRCLE_SOLID.create());
            newButton.addClickListener(e -> onNewClick(e));

            SubMenu subItems = styleMenu.addItem(LineAwesomeIcon.ELLIPSIS_H_SOLID.create()).getSubMenu();

            MenuItem editButton = subItems.addItem(LineAwesomeIcon.PENCIL_ALT_SOLID.create());
            editButton.addClickListener(e -> onEditClick(e));
            // Edit and delete start disabled; the select listener below enables them only for a
            // selected style that already has an id.
            editButton.setEnabled(false);

            MenuItem deleteButton = subItems.addItem(LineAwesomeIcon.TRASH_ALT_SOLID.create());
            deleteButton.addClickListener(e -> onDeleteClick(e));
            deleteButton.setEnabled(false);

            HorizontalLayout styleLayout = new HorizontalLayout(styleSelect, styleMenu);
            styleLayout.setPadding(false);
            styleLayout.setWidthFull();
            styleLayout.expand(styleSelect);
            stylesPanel.add(styleLayout);

            // An empty choice is allowed so that the cleared selection after new or delete is a
            // valid state; the label generator maps that null item to an empty label.
            styleSelect.setEmptySelectionAllowed(true);
            styleSelect.addValueChangeListener(e -> {
                boolean enabled = e.getValue() != null && e.getValue().getId() != null;
                editButton.setEnabled(enabled);
                deleteButton.setEnabled(enabled);
            });
            styleSelect.setItemLabelGenerator(s -> {
                return s != null ? s.getContent() : "";
            });
        }

        private void initEditingPanel() {
            Button saveButton = new Button(LineAwesomeIcon.SAVE_SOLID.create());
            saveButton.addClickListener(e -> onSaveClick(e));

            HorizontalLayout editingStyleLayout = new HorizontalLayout(styleTextArea, saveButton);
            editingStyleLayout.setPadding(false);
            editingStyleLayout.setWidthFull();
            editingStyleLayout.expand(styleTextArea);
            editPanel.add(editingStyleLayout);

            // Starts with the edit panel disabled and the styles panel open.
            editPanel.setEnabled(false);
            open(stylesPanel);

            // Save is enabled only when StringUtils.hasText accepts the current text.
            styleTextArea.addValueChangeListener(e -> {
                saveButton.setEnabled(StringUtils.hasText(e.getValue()));
            });
        }

        /**
         * Clears the selection as well as the text, so a following save sees no selected style and
         * creates a new one.
         */
        private void onNewClick(ClickEvent<?> e) {
            this.editPanel.setEnabled(true);
            this.open(editPanel);
            styleTextArea.clear();
            styleSelect.clear();
        }

        private void onEditClick(ClickEvent<?> e) {
            ImageStyle val = styleSelect.getValue();
            if (val == null) {
                return;
            }
            this.editPanel.setEnabled(true);
            this.open(editPanel);
            // Keeps the selection, so a save after this overwrites the content of the selected
            // style.
            styleTextArea.setValue(val.getContent());
        }

        private void onDeleteClick(ClickEvent<?> e) {
            ImageStyle val = styleSelect.getValue();
            if (val == null || imageStyleRepository == null) {
                return;
            }
            imageStyleRepository.delete(val);
            // Removes the style from the local list by equals, then re-sets the items so it
            // disappears from the select.
            styles.remove(val);
            styleSelect.setItems(styles);
            styleSelect.clear();
        }

        private void onSaveClick(ClickEvent<?> e) {
            String val = styleTextArea.getValue();
            // Returns quietly on empty text or no repository; otherwise a null selection creates a
            // new style with a null second constructor argument, and a selected style has its
            // content overwritten.
            if (StringUtils.isNullOrEmpty (val)|| imageStyleRepository == null) {
                return;
            }
            ImageStyle item = styleSelect.getValue();
            if (item == null) {
                item = new ImageStyle(val, null);
            } else {
                item.setContent(val);
            }
            ImageStyle addedItem = imageStyleRepository.save(item);

            // Finds the saved style's position by id: with ids [3, 7, 9], saving the edited style
            // 7 gives index 1 and replaces it there, while a new style whose id is not yet listed
            // gives -1 and is appended.
            int i = styles.stream()
                .map(ImageStyle::getId)
                .filter(Objects::nonNull)
                .toList().indexOf(addedItem.getId());
            if (i >= 0) {
                styles.set(i, addedItem);
            } else {
                styles.add(addedItem);
            }

            // Opening the list panel also disables the edit panel through the opened listener; the
            // select is then re-fed and the saved style selected.
            this.open(stylesPanel);
            styleSelect.setItems(styles);
            styleSelect.setValue(addedItem);
        }
    }
}
