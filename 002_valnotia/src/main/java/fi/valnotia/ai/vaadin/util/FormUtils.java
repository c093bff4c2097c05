package fi.valnotia.ai.vaadin.util;

import com.vaadin.flow.component.ClickNotifier;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import fi.valnotia.ai.vaadin.component.form.FormDialog;
import fi.valnotia.ai.vaadin.component.form.TextAreaForm;
import fi.valnotia.ai.vaadin.entity.ConcurrentValueGetterSetter;
import fi.valnotia.ai.vaadin.entity.HasValueGetterSetter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormUtils {

	private static final Logger LOG = LoggerFactory.getLogger(FormUtils.class);

	/**
	 * Utility class; private constructor
	 */
	private FormUtils() {

	};

	/**
	 * Creates an element that opens the given dialog when clicked
	 */
	public static <T extends ClickNotifier<C>, C extends Component> T createFormDialogOpenComponent(final FormDialog<?, ?> dialog, final Supplier<T> componentBuilder) {
		T openComponent = componentBuilder.get();
		openComponent.addClickListener(e -> dialog.open());

		return openComponent;
	}

	/**
	 * Creates an element that opens the given dialog when clicked
	 * @param text The text for the component
	 */
	public static <T extends ClickNotifier<C>, C extends Component> T createFormDialogOpenComponent(final FormDialog<?, ?> dialog, final Function<String, T> componentBuilder, final String text) {
		// The text is bound now, and the component is built when the supplier is called.
		return createFormDialogOpenComponent(dialog, () -> componentBuilder.apply(text));
	}

	/**
	 * Creates an element that opens the given dialog when clicked
	 * @param text The text for the component
	 * @param component The component passed to the builder along with the text
	 */
	public static <T extends ClickNotifier<C>, C extends Component> T createFormDialogOpenComponent(final FormDialog<?, ?> dialog, final BiFunction<String, Component, T> componentBuilder, final String text, final Component component) {
		return createFormDialogOpenComponent(dialog, () -> componentBuilder.apply(text, component));
	}

	/**
	 * Sets up a formdialog to get and store a value with the provided store
	 */
	public static <T> void setFormDialogStore(final FormDialog<?, T> dialog, final HasValueGetterSetter<T> store) {
		// The dialog is filled from the store when it opens, and the edited value is written back
		// on save.
		dialog.addOpenListener(store::getValue);
		dialog.addSaveClickListener(store::setValue);
	}

	/**
	 * Creates a FormDialog for editing a string value
	 */
	public static FormDialog<TextAreaForm, String> createTemplateFormDialog(final HasValueGetterSetter<String> store) {
		// The title is a translation key.
		FormDialog<TextAreaForm, String> formDialog = new FormDialog<>(new TextAreaForm(), "util.form.editTemplate", true);
		setFormDialogStore(formDialog, store);

		return formDialog;
	}

	/**
	 * Creates a chat command handler which opens the given dialog on the EDIT_PROMPT chat command
	 */
	public static Function<ChatUtils.CommandType, Optional<String>> createPromptEditChatCommandHandler(final Dialog editFormDialog, final boolean adminOnly) {
		// Returns empty when the command is not handled. A non-empty result is the translated
		// message to show.
		return (chatCommand) -> {
			// The admin check runs before the command is inspected. So when adminOnly is set, a
			// non-admin gets empty for every command and the attempt is logged.
			if (!AuthUtils.isAdminUser() && adminOnly) {
				LOG.info("Non-admin user tried to edit prompt");
				return Optional.empty();
			}

			if (chatCommand.equals(ChatUtils.CommandType.EDIT_PROMPT)) {
				LOG.debug("Editing prompt");
				editFormDialog.open();
				return Optional.of(editFormDialog.getTranslation("util.form.editingPrompt"));
			}
			else {
				return Optional.empty();
			}
		};
	}

	/**
	 * Creates a dialog with buttons to open the provided forms
	 */
	public static Dialog createFormSelectDialog(List<FormDialog<?, ?>> forms) {
		VerticalLayout column = new VerticalLayout();
		Dialog formSelectDialog = new Dialog(column);

		for (FormDialog<?, ?> form : forms) {
			// Button::new matches the Function overload, so each button is labelled with the
			// form's title.
			Button formBtn = createFormDialogOpenComponent(form, Button::new, form.getTitle());
			// A second listener closes the selection dialog while the chosen form opens.
			formBtn.addClickListener(event -> formSelectDialog.close());
			formBtn.setWidthFull();
			column.add(formBtn);
		}

		return formSelectDialog;
	}

	/**
	 * Allows getting a string value from and updating an internal resource
	 */
	public static class ResourceFileStore implements HasValueGetterSetter<String> {

		private static final Logger LOG = LoggerFactory.getLogger(ResourceFileStore.class);
		private final String resource;

		private ResourceFileStore(final String resource) {
			this.resource = resource;
		}

		@Override
		public String getValue() {
			String s = "";
			// The resource is read from the classpath using the platform default charset.
			try (BufferedReader br = new BufferedReader(new InputStreamReader(FormUtils.class.getResourceAsStream(resource)))) {
				String line;
				while ((line = br.readLine()) != null) {
					// A newline follows every line, including the last. A non-empty value
					// therefore always ends with "\n".
					s += line + "\n";
				}

				return s;
			} catch (IOException e) {
				LOG.error("Failed to load resource: {}", e.getMessage());
				// The error text is returned as the value, so it appears in the form instead of an
				// exception.
				return "ERROR: Failed to load resource: " + e.getMessage();
			}
		}

		@Override
		public void setValue(final String value) {
			// The resource URL is converted to a file path, so this writes only when the
			// resource resolves to a file on disk. The whole file is overwritten with the value.
			try (BufferedWriter bw = new BufferedWriter(new FileWriter(new File(FormUtils.class.getResource(resource).toURI())))) {
				bw.write(value);
			} catch (IOException | URISyntaxException | IllegalArgumentException e) {
				LOG.error("Failed to save resource: {}", e.getMessage());
				// A failure is reported to the user through a notification and the file is left
				// unchanged.
				Notification.show("ERROR: Failed to save resource: " + e.getMessage());
			}
		}

		public static ConcurrentValueGetterSetter<String> asConcurrent(final String resource) {
			return new ConcurrentValueGetterSetter<>(new ResourceFileStore(resource));
		}
	}
}
