package fi.valnotia.ai.vaadin.cs.util;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ClickNotifier;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import fi.valnotia.ai.vaadin.cs.ConcurrentValueGetterSetter;
import fi.valnotia.ai.vaadin.cs.HasValueGetterSetter;
import fi.valnotia.ai.vaadin.cs.component.form.FormDialog;
import fi.valnotia.ai.vaadin.cs.component.form.TextAreaForm;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that tie FormDialogs to opening components, value stores, chat commands and a
 * selection dialog.
 */
public class FormUtils {

    private static final Logger LOG = LoggerFactory.getLogger(FormUtils.class);

    private FormUtils() {
    }

    ///
    /// Form dialog open component creation methods
    ///

    /**
     * Creates a component that opens a form dialog when clicked.
     * <p>
     * This method creates a component using the specified component builder and associates
     * it with a form dialog. When the component is clicked, the associated form dialog is opened.
     * </p>
     *
     * @param dialog           The form dialog to be opened.
     * @param componentBuilder Supplier to create the open component.
     * @param <T>              The type of the open component, must extend ClickNotifier and Component.
     * @return The created open component with a click listener to open the dialog.
     */
    public static <T extends ClickNotifier<C>, C extends Component> T createFormDialogOpenComponent(FormDialog<?, ?> dialog, Supplier<T> componentBuilder) {
        var openComponent = componentBuilder.get();
        // The raw intersection cast makes the lambda Serializable. The outer cast restores the
        // generic listener type that addClickListener expects.
        openComponent.addClickListener((ComponentEventListener<ClickEvent<C>>) (ComponentEventListener & Serializable) e -> dialog.open());
        return openComponent;
    }

    /**
     * Creates a component that opens a form dialog when clicked, using a string text builder.
     * <p>
     * This method creates a component with text using the specified component builder and associates
     * it with a form dialog. When the component is clicked, the associated form dialog is opened.
     * </p>
     *
     * @param dialog           The form dialog to be opened.
     * @param componentBuilder Function to create the open component from text.
     * @param text             Text to be displayed on the open component.
     * @param <T>              The type of the open component, must extend ClickNotifier and Component.
     * @return The created open component with a click listener to open the dialog.
     */
    public static <T extends ClickNotifier<C>, C extends Component> T createFormDialogOpenComponent(FormDialog<?, ?> dialog, Function<String, T> componentBuilder, String text) {
        // The text is applied inside the supplier, but the supplier is called at once, so the
        // component is built immediately.
        return createFormDialogOpenComponent(dialog, () -> componentBuilder.apply(text));
    }

    /**
     * Creates a component that opens a form dialog when clicked, using a text builder with a component.
     * <p>
     * This method creates a component with text and a component using the specified component builder
     * and associates it with a form dialog. When the component is clicked, the associated form dialog
     * is opened.
     * <p>
     *
     * @param dialog           The form dialog to be opened.
     * @param componentBuilder BiFunction to create the open component from text and a component.
     * @param text             Text to be displayed on the open component.
     * @param component        Component to be included in the open component (e.g., an icon).
     * @param <T>              The type of the open component, must extend ClickNotifier and Component.
     * @return The created open component with a click listener to open the dialog.
     */
    public static <T extends ClickNotifier<C>, C extends Component> T createFormDialogOpenComponent(FormDialog<?, ?> dialog, BiFunction<String, Component, T> componentBuilder, String text, Component component) {
        return createFormDialogOpenComponent(dialog, () -> componentBuilder.apply(text, component));
    }

    ///
    /// Form dialog store binding methods
    ///

    public static <T> void setFormDialogStore(FormDialog<?, T> dialog, HasValueGetterSetter<T> store) {
        // The store getter is registered as the open listener and the store setter as the save
        // listener of the dialog.
        dialog.addOpenListener(store::getValue);
        dialog.addSaveClickListener(store::setValue);
    }

    public static FormDialog<TextAreaForm, String> createTemplateFormDialog(HasValueGetterSetter<String> store) {
        var formDialog = new FormDialog<>(new TextAreaForm(), "util.form.editTemplate", true);
        setFormDialogStore(formDialog, store);
        return formDialog;
    }

    ///
    /// Chat command handlers
    ///

    /**
     * Creates a chat command handler for editing prompts.
     *
     * @param editFormDialog The dialog used to edit the prompt.
     * @param adminOnly      Whether this command is restricted to admin users.
     * @return A command handler that processes prompt edit commands.
     */
    public static Function<ChatCommand, Optional<String>> createPromptEditChatCommandHandler(Dialog editFormDialog, boolean adminOnly) {
        return chatCommand -> {
            // The admin check comes before the command name. In admin-only mode a non-admin gets
            // an empty result for every command, and the log line is written even for commands
            // this handler would ignore.
            if (!AuthUtils.isAdminUser() && adminOnly) {
                LOG.info("Non-admin user tried to edit prompt");
                return Optional.empty();
            }
            // An empty Optional means the command was not handled here. A present value is the
            // translated reply text.
            if (chatCommand.command().equals("edit_prompt")) {
                LOG.debug("Editing prompt");
                editFormDialog.open();
                return Optional.of(editFormDialog.getTranslation("util.form.editingPrompt"));
            }
            return Optional.empty();
        };
    }

    ///
    /// Utils
    ///

    public static Dialog createFormSelectDialog(List<FormDialog<?, ?>> forms) {
        var column = new VerticalLayout();
        var formSelectDialog = new Dialog(column);
        for (var form : forms) {
            // Each button gets two listeners: one opens its form and one closes the selection
            // dialog.
            var formBtn = createFormDialogOpenComponent(form, Button::new, form.getTitle());
            formBtn.addClickListener((ComponentEventListener<ClickEvent<Button>>) (ComponentEventListener & Serializable) e -> formSelectDialog.close());
            formBtn.setWidthFull();
            column.add(formBtn);
        }
        return formSelectDialog;
    }

    /**
     * Store backed by a classpath resource. The constructor is private, so instances come only
     * from asConcurrent, already wrapped in ConcurrentValueGetterSetter.
     */
    public static class ResourceFileStore implements HasValueGetterSetter<String> {

        private static final Logger LOG = LoggerFactory.getLogger(ResourceFileStore.class);

        private final String resource;

        private ResourceFileStore(String resource) {
            this.resource = resource;
        }

        @Override
        public String getValue() {
            var s = "";
            // Uses the platform default charset. A missing resource gives a null stream, and the
            // failure that follows is not an IOException, so it is not caught here.
            try (var br = new BufferedReader(new InputStreamReader(FormUtils.class.getResourceAsStream(resource)))) {
                String line;
                while ((line = br.readLine()) != null) {
                    // Every line, the last one included, ends with a newline, so text without a
                    // trailing newline gains one. An empty resource gives "".
                    s += line + "\n";
                }
            } catch (IOException e) {
                LOG.error("Failed to load resource: {}", e.getMessage());
                // On a read failure the error text is returned as the value, so callers receive it
                // in place of the content.
                return "ERROR: Failed to load resource: " + e.getMessage();
            }
            return s;
        }

        @Override
        public void setValue(String value) {
            // The resource URL must resolve to a plain file on disk. FileWriter replaces the
            // file's whole content.
            try (var bw = new BufferedWriter(new FileWriter(new File(FormUtils.class.getResource(resource).toURI())))) {
                bw.write(value);
            } catch (IOException | URISyntaxException | IllegalArgumentException e) {
                LOG.error("Failed to save resource: {}", e.getMessage());
                // The failure is reported through a Notification, which needs a current UI.
                Notification.show("ERROR: Failed to save resource: " + e.getMessage());
            }
        }

        public static ConcurrentValueGetterSetter<String> asConcurrent(String resource) {
            return new ConcurrentValueGetterSetter<>(new ResourceFileStore(resource));
        }
    }
}
