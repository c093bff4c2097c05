/*
 * Builds a dialog that tells the user which file extensions can be uploaded.
 * createDialogBaseLayout makes the translated heading and the HTML text with the extension list.
 * createFileInfoDialog puts that layout in a Dialog and adds a centred OK button that closes it.
 * The base layout is public, so the same heading and text can be shown without the dialog or
 * button.
 */
package fi.valnotia.ai.vaadin.component;

import com.vaadin.flow.component.Html;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import fi.valnotia.ai.vaadin.component.i18n.VaadinTranslations;

public class FileInfoDialogUtils {

	private FileInfoDialogUtils() {}

	public static Dialog createFileInfoDialog(final VaadinTranslations t) {
		final Dialog dialog = new Dialog();
		// The aria label is translated through UI.getCurrent(), not through t. This needs a
		// current UI on the calling thread, so the method must run during a UI request or access
		// block.
		dialog.getElement().setAttribute("aria-label", UI.getCurrent().getTranslation("component.fileInfoDialog.label"));
		final VerticalLayout dialogLayout = createDialogLayout(dialog, t);
		dialog.add(dialogLayout);
		return dialog;
	}

	private static VerticalLayout createDialogLayout(final Dialog dialog, final VaadinTranslations t) {
		final VerticalLayout dialogLayout = createDialogBaseLayout(t);
		// The listener captures this dialog, so the button closes the dialog it sits in.
		final Button confirmButton = new Button("OK", e -> dialog.close());
		confirmButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		final HorizontalLayout buttonLayout = new HorizontalLayout(confirmButton);
		buttonLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.CENTER);
		dialogLayout.add(buttonLayout);
		return dialogLayout;
	}

	/**
	 * Returns only the heading and content, with no button. STRETCH alignment makes the content
	 * fill the 300px width.
	 */
	public static VerticalLayout createDialogBaseLayout(final VaadinTranslations t) {
		final H2 heading = new H2(t.getTranslation("component.fileInfoDialog.title"));
		heading.getStyle().set("margin", "var(--lumo-space-m) 0 0 0").set("font-size", "1.5em").set("font-weight", "bold");
		final VerticalLayout contentLayout = new VerticalLayout(new Html(createDialogContent(t)));
		contentLayout.setSpacing(false);
		contentLayout.setPadding(false);
		contentLayout.setAlignItems(FlexComponent.Alignment.STRETCH);
		final VerticalLayout dialogLayout = new VerticalLayout(heading, contentLayout);
		dialogLayout.setPadding(false);
		dialogLayout.setAlignItems(FlexComponent.Alignment.STRETCH);
		// The fixed width is capped at 100% so the layout shrinks on viewports narrower than
		// 300px.
		dialogLayout.getStyle().set("width", "300px").set("max-width", "100%");
		return dialogLayout;
	}

	/**
	 * The translated sentence fills the %s slot. The outer div gives the markup the single root
	 * element that Vaadin's Html component requires.
	 */
	private static String createDialogContent(final VaadinTranslations t) {
		return """
				<div>
					<p>%s</p>
					<p><i>.c, .cpp, .css, .csv, .docx, .gif, .html, .java, .jpeg, .jpg, .js, .json, .md, .pdf, .php, .png, .pptx, .py, .rb, .tar, .tex, .ts, .txt, .xlsx, .xml, .zip</i></p>
				</div>
				""".formatted(t.getTranslation("component.fileInfoDialog.content"));
	}
}
